/*
 * Decides whether model elements may be checked out, either from a plain collection of objects or
 * from a checkout model's proxies, and reports the first failure as a CheckoutValidatorResult.
 * Both canCheckout entry points return OK when the outermost package has no database and an error
 * for all given objects when the database lacks branch support. Each element then goes through
 * canElementBeCheckedOut, which applies a fixed sequence of checks. The entry points differ only
 * in the deny-checker lambda they pass, which decides whether the authority provider's branch and
 * revision restrictions actually block that element.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.checkout.model.ICheckoutModelAccess;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.mdf.checkout.service.CheckoutValidatorResult;
import aquintos.mdf.checkout.service.ICheckoutValidator;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GMDObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.modification.ModifiableUtils;

@Component
public class DefaultCheckoutValidator implements ICheckoutValidator {

    @Override
    public CheckoutValidatorResult canCheckout(Collection<? extends MDFObject> objects) {
            // The package is taken from the first object only, so the collection must not be
            // empty; the other objects' packages are never consulted.
            MDFOutermostPackage outermostPackage = objects.iterator().next().mdfGetOutermostPackage();
            IMDFModelAccess<?, ?> db = outermostPackage.getDB();
            // Without a database there is nothing to check against, so every input passes.
            if (db == null) {
                    return CheckoutValidatorResult.createOK();
            }
            // The no-branch-support error names the whole collection, not a single object.
            if (!db.getDatabaseSupportKnowledge().hasBranchSupport()) {
                    return createNoBranchSupportError(objects);
            }
            // Offline mode is read once and applied to every element in the loop.
            boolean isOfflineMode = outermostPackage.getDB().isInOfflineMode();
            for (MDFObject refObject : objects) {
                    // Rights block a plain checkout only when both restrictions hold: with branch
                    // denied but revision allowed the lambda yields false, and the element goes on
                    // to the lock checks.
                    IStatus canElementBeCheckedOut = canElementBeCheckedOut(isOfflineMode, refObject,
                                    (revision, branch) -> revision && branch);
                    // The first failing object ends the loop, and the result names only that
                    // object.
                    if (!canElementBeCheckedOut.isOK()) {
                            return CheckoutValidatorResult.createError(Collections.singleton(refObject),
                                            canElementBeCheckedOut);
                    }
            }
            return CheckoutValidatorResult.createOK();
    }

    @Override
    public CheckoutValidatorResult canCheckout(ICheckoutModelAccess checkoutModel, MDFOutermostPackage outermost) {
            IMDFModelAccess<?, ?> db = outermost.getDB();
            if (db == null) {
                    return CheckoutValidatorResult.createOK();
            }
            if (!db.getDatabaseSupportKnowledge().hasBranchSupport()) {
                    // Here the error names every object the checkout model would check out.
                    return createNoBranchSupportError(checkoutModel.getMDFObjectsToCheckOut(outermost));
            }
            // Groups all unfiltered proxies by referenced XMIID, with several proxies possible per
            // XMIID, so that non-versioned elements can find the proxies of their container root;
            // the raw Map cast adapts the collector's generic result type.
            Map<String, List<ICheckoutProxy>> artifactToProxyLookup = (Map) checkoutModel.getAllCheckoutProxiesUnfiltered()
                            .stream().collect(Collectors.groupingBy(ICheckoutProxy::getRefXmiid));
            boolean isOfflineMode = outermost.getDB().isInOfflineMode();
            for (ICheckoutProxy proxy : checkoutModel.getAllCheckoutProxiesUnfiltered()) {
                    MDFObject object = outermost.getElementByXmiId(proxy.getRefXmiid());
                    // Proxies whose XMIID does not resolve in this package are skipped rather than
                    // reported.
                    if (object == null) {
                            continue;
                    }
                    IStatus canElementBeCheckedOut;
                    // A versioned proxy is blocked only by the restriction matching its own kind
                    // of checkout. For example, with revision restricted, a proxy that changes
                    // revision on the same branch is denied, while one that moves to an
                    // unrestricted branch passes the rights check.
                    if (proxy.isVersioned()) {
                            canElementBeCheckedOut = canElementBeCheckedOut(isOfflineMode, object,
                                            (revision, branch) -> (revision && isCheckOutAsRevision(proxy))
                                                            || (branch && isCheckOutAsBranch(proxy)));
                    } else {
                            // A non-versioned element is judged by how its container root is
                            // checked out; the root's XMIID is the key into the lookup built
                            // above.
                            String xmiid = ((MDFObject) object.mdfGetMDFContainer().mdfGetRoot()).getXMIID();
                            List<ICheckoutProxy> rootCheckOutProxies = artifactToProxyLookup.get(xmiid);
                            canElementBeCheckedOut = canElementBeCheckedOut(isOfflineMode, object,
                                            (revision, branch) -> checkCheckOutDeniedForNvo(rootCheckOutProxies, revision, branch));
                    }
                    // Only a non-OK status stops the loop and names the object in the error.
                    if (canElementBeCheckedOut != null && !canElementBeCheckedOut.isOK()) {
                            return CheckoutValidatorResult.createError(Collections.singleton(object),
                                            canElementBeCheckedOut);
                    }
            }
            return CheckoutValidatorResult.createOK();
    }

    /**
     * An element is denied when at least one proxy of its root checks out in a restricted way. For
     * example, if the root has one revision proxy and one branch proxy and only branch is
     * restricted, the result is true.
     */
    private static boolean checkCheckOutDeniedForNvo(List<ICheckoutProxy> rootCheckOutProxies, boolean revision,
                    boolean branch) {
            boolean isCheckOutAsRevision = false;
            boolean isCheckOutAsBranch = false;
            for (ICheckoutProxy rootCheckOutProxy : rootCheckOutProxies) {
                    isCheckOutAsRevision |= isCheckOutAsRevision(rootCheckOutProxy);
                    isCheckOutAsBranch |= isCheckOutAsBranch(rootCheckOutProxy);
                    // Once both flags are true, no further proxy can change the outcome, so the
                    // loop can stop.
                    if (isCheckOutAsRevision && isCheckOutAsBranch) {
                            // break as both will be evaluated by the queries
                            break;
                    }
            }
            if ((revision && isCheckOutAsRevision) || (branch && isCheckOutAsBranch)) {
                    return true;
            } else {
                    return false;
            }
    }

    private static boolean isCheckOutAsBranch(ICheckoutProxy proxy) {
            // Objects.equals treats two null branch UUIDs as equal, so a proxy without branch
            // UUIDs never counts as a branch checkout.
            return !Objects.equals(proxy.getOriginalBranchUUID(), proxy.getTargetBranchUUID());
    }

    private static boolean isCheckOutAsRevision(ICheckoutProxy proxy) {
            // A revision checkout needs a changed revision on an unchanged branch. A proxy that
            // changes both therefore counts only as a branch checkout, which makes the two
            // predicates mutually exclusive.
            if (!Objects.equals(proxy.getOriginalRevision(), proxy.getTargetRevision())
                            && Objects.equals(proxy.getOriginalBranchUUID(), proxy.getTargetBranchUUID())) {
                    return true;
            } else {
                    return false;
            }
    }

    /**
     * Error status to be returned when checkout is not possible.
     * 
     * @param mdfObject The {@link MDFObject} that cannot be checked out.
     * @return The created error status.
     */
    public static IStatus getCheckoutNotPossibleStatus(MDFObject mdfObject) {
            String message = Messages.getString("DefaultCheckoutValidator.checkout.notpossible"); //$NON-NLS-1$
            return ResultStatus.createErrorWithResult(message, mdfObject);
    }

    /**
     * The objects are copied into a HashSet so that the error names each of them once.
     */
    private static CheckoutValidatorResult createNoBranchSupportError(Collection<? extends MDFObject> objects) {
            return CheckoutValidatorResult.createError(new HashSet<>(objects),
                            new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util",
                                            Messages.getString("DefaultCheckoutValidator.checkout.noBranchSupport")));
    }

    /**
     * The parameters are in (revision, branch) order, matching the caller. Both flags give the
     * general rights message, one flag gives the branch- or revision-specific message, and neither
     * gives Status.OK_STATUS.
     */
    private static IStatus getCheckoutNotPossibleBecauseOfRights(MDFObject mdfObject,
                    boolean checkOutAsRevisionRejected, boolean checkOutAsBranchRejected) {
            if (checkOutAsBranchRejected && checkOutAsRevisionRejected) {
                    return ResultStatus.createErrorWithResult(
                                    Messages.getString("DefaultCheckoutValidator.checkout.rights"), mdfObject); //$NON-NLS-1$
            }
            if (checkOutAsBranchRejected) {
                    return ResultStatus.createErrorWithResult(
                                    Messages.getString("DefaultCheckoutValidator.checkout.rights.branch"), mdfObject); //$NON-NLS-1$
            }
            if (checkOutAsRevisionRejected) {
                    return ResultStatus.createErrorWithResult(
                                    Messages.getString("DefaultCheckoutValidator.checkout.rights.revision"), mdfObject); //$NON-NLS-1$
            }
            return Status.OK_STATUS;
    }

    private static IStatus getCheckoutNotPossibleBecauseOfRecreatedLocally(MDFObject mdfObject) {
            String message = Messages.getString("DefaultCheckoutValidator.checkout.recreatedLocally"); //$NON-NLS-1$
            return ResultStatus.createErrorWithResult(message, mdfObject);
    }

    private static IStatus getCheckoutNotPossibleBecauseAlreadyCheckedOut(MDFObject mdfObject) {
            String message = Messages.getString("DefaultCheckoutValidator.checkout.alreadyCheckedOut"); //$NON-NLS-1$
            return ResultStatus.createErrorWithResult(message, mdfObject);
    }

    /**
     * Unlike the other statuses, this one carries no object.
     */
    private static IStatus getCheckoutNotPossibleOfflineLockMissingStatus() {
            String message = Messages.getString("DefaultCheckoutValidator.checkout.offlineNotLocked"); //$NON-NLS-1$
            return ResultStatus.createError(message);
    }

    /**
     * Uses the createError(object, message) variant rather than createErrorWithResult.
     */
    private static IStatus getCheckoutNotPossibleLockedByAnyUserStatus(MDFObject refObject) {
            String message = Messages.getString("DefaultCheckoutValidator.checkout.lockedByOtherUser"); //$NON-NLS-1$
            return ResultStatus.createError(refObject, message);
    }

    /**
     * Checks whether the given {@link MDFObject} can be checked out.
     * 
     * @return an OK status if the checkout is possible, otherwise an error status
     *         describing why it is not.
     */
    private static IStatus canElementBeCheckedOut(boolean isOfflineMode, MDFObject mdfObject,
                    ICheckOutDenyChecker checkOutDenyChecker) {
            // The checks run in a fixed order, and the first failing one decides the message. In
            // offline mode, an element that passes the rights and lock checks is rejected unless
            // the current user holds its lock.
            if (ModifiableUtils.isImplicitlyCheckedIn(mdfObject)) {
                    // Implicitly checked-in elements are rejected before the authority provider is
                    // queried.
                    return ResultStatus.createErrorWithResult(
                                    Messages.getString("DefaultCheckoutValidator.checkout.implicitCheckedIn"), mdfObject); //$NON-NLS-1$
            }
            // Both restrictions come from the outermost package's authority provider and are
            // handed to the checker as (revision, branch).
            boolean hasCheckoutAsBranchRestriction = mdfObject.mdfGetOutermostPackage().getAuthorityProvider()
                            .isCheckoutBranchDenied(mdfObject);
            boolean hasCheckoutAsRevisionRestriction = mdfObject.mdfGetOutermostPackage().getAuthorityProvider()
                            .isCheckoutRevisionDenied(mdfObject);
            if (checkOutDenyChecker.isCheckOutDeniedFor(hasCheckoutAsRevisionRestriction,
                            hasCheckoutAsBranchRestriction)) {
                    return getCheckoutNotPossibleBecauseOfRights(mdfObject, hasCheckoutAsRevisionRestriction,
                                    hasCheckoutAsBranchRestriction);
            }
            // A lock held by another user blocks the checkout, while the current user's own lock
            // lets it through.
            if (mdfObject.refIsLockedByAnyUser() && !mdfObject.refIsLockedByCurrentUser()) {
                    return getCheckoutNotPossibleLockedByAnyUserStatus(mdfObject);
            }
            if (isOfflineMode && !mdfObject.refIsLockedByCurrentUser()) {
                    return getCheckoutNotPossibleOfflineLockMissingStatus();
            }
            // Only GMDObject instances can be marked as recreated locally; other MDFObjects skip
            // this check.
            if (mdfObject instanceof GMDObject && ((GMDObject) mdfObject).isRecreatedLocally()) {
                    return getCheckoutNotPossibleBecauseOfRecreatedLocally(mdfObject);
            }
            // Runs last, so an element that is already checked out but also fails an earlier check
            // reports that earlier reason instead.
            if (mdfObject.isCheckedout()) {
                    return getCheckoutNotPossibleBecauseAlreadyCheckedOut(mdfObject);
            }
            return ResultStatus.createOK();
    }

    /**
     * Receives the two restriction flags and returns true when they should block checkout; each
     * call site supplies its own lambda.
     */
    @FunctionalInterface
    private interface ICheckOutDenyChecker {
            boolean isCheckOutDeniedFor(boolean revision, boolean branch);
    }

}
