/*
 * Checks whether any object to be checked out, or any container root above it, is flagged as
 * recreated locally, and rejects the checkout at the first such object. For each object, the flag
 * and a per-call cache are checked first, then the code climbs from container root to container
 * root, asking the same question at every level. One map keyed by XMIID is shared across all
 * objects of a call, so an ancestor common to several objects is only walked once.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.service.CheckoutValidatorResult;
import aquintos.mdf.checkout.service.ICheckoutValidator;
import aquintos.utilities.status.ResultStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

/**
 * Prüft, ob ein auszucheckendes Element oder einer seiner Parents lokal neu angelegt wurde.
 */
@Component
public class ParentsNotRecreatedLocallyValidator implements ICheckoutValidator {

    /**
     * One shared OK instance, both returned to callers and stored in the cache.
     */
    private static final IResultStatus<MDFObject> OK_STATUS = ResultStatus.createOK();

    /**
     * @param objectsToCheckout auszucheckende Elemente
     * @return Checkout Prüfungsergebnis
     */
    @Override
    public CheckoutValidatorResult canCheckout(Collection<? extends MDFObject> objectsToCheckout) {
        // An empty collection is accepted without creating the cache.
        if (objectsToCheckout.isEmpty()) {
            return CheckoutValidatorResult.createOK();
        }
        // The cache lives for this call only and maps an XMIID to the result already found for it.
        Map<String, IResultStatus<MDFObject>> knownObjectXmiidsAndRecreationStates = new HashMap<>();
        for (MDFObject toCheck : objectsToCheckout) {
            IResultStatus<MDFObject> status = canCheckout(toCheck, knownObjectXmiidsAndRecreationStates);
            if (!status.isOK()) {
                // The error names the object carried in the status, which can be a flagged
                // ancestor rather than the requested object.
                return CheckoutValidatorResult.createError(Collections.singleton(status.getResult()), status);
            }
        }
        return CheckoutValidatorResult.createOK();
    }

    @Override
    public boolean isLongRunning() {
        return true;
    }

    private IResultStatus<MDFObject> canCheckout(MDFObject objectToCheck, Map<String, IResultStatus<MDFObject>> knownObjectXmiidsAndRecreationStates) {

        Optional<IResultStatus<MDFObject>> state = checkForRecreatedLocallyFlagOrKnownState(objectToCheck, knownObjectXmiidsAndRecreationStates);
        if (state.isPresent()) {
            return state.get();
        }

        IResultStatus<MDFObject> result = checkForRecreatedParent(objectToCheck, knownObjectXmiidsAndRecreationStates);
        if (!result.isOK()) {
            return result;
        }

        return OK_STATUS;
    }

    private Optional<IResultStatus<MDFObject>> checkForRecreatedLocallyFlagOrKnownState(MDFObject objectToCheck, Map<String, IResultStatus<MDFObject>> knownObjectXmiidsAndRecreationStates) {
        // The flag wins over any cached value. The flagged object's own error is not cached,
        // though its descendants cache it at the point where the recursion stores results.
        if (objectToCheck.mdfIsRecreatedLocally()) {
            return Optional.of(createRecreatedLocallyError(objectToCheck));
        }
        String xmiid = objectToCheck.getXMIID();
        // A miss yields an empty Optional, which tells the caller to keep checking.
        return Optional.ofNullable(knownObjectXmiidsAndRecreationStates.get(xmiid));
    }

    /**
     * Prüft rekursiv, ob das {@code objectToCheck} oder einer seiner Parents lokal neu erzeugt wurde, und merkt sich
     * das Ergebnis je Xmiid in knownObjectXmiidsAndRecreationStates.
     *
     * @param objectToCheck das zu prüfende Object
     * @param knownObjectXmiidsAndRecreationStates merkt sich die Xmiids von bereits geprüften Objekten.
     * @return das Pr&uuml;fungsergebnis
     */
    private IResultStatus<MDFObject> checkForRecreatedParent(MDFObject objectToCheck, Map<String, IResultStatus<MDFObject>> knownObjectXmiidsAndRecreationStates) {

        Optional<IResultStatus<MDFObject>> state = checkForRecreatedLocallyFlagOrKnownState(objectToCheck, knownObjectXmiidsAndRecreationStates);
        if (state.isPresent()) {
            return state.get();
        }

        String xmiid = objectToCheck.getXMIID();
        MDFObject parent = objectToCheck.refImmediateComposite();

        if (parent == null) { // objectToCheck has no parent -> all parents are fine.
            knownObjectXmiidsAndRecreationStates.put(xmiid, OK_STATUS);
            return OK_STATUS;
        }
        // A non-root composite is replaced by its container's root, so element E under P under
        // root R is checked against R next.
        if (!parent.mdfIsMDFContainerRoot()) {
            parent = parent.mdfGetMDFContainer().mdfGetRoot();
        }

        IResultStatus<MDFObject> isParentRecreated = checkForRecreatedParent(parent, knownObjectXmiidsAndRecreationStates);

        // The ancestor's result is stored under the child's XMIID. A second object whose path
        // reaches this element then stops at the cache lookup.
        knownObjectXmiidsAndRecreationStates.put(xmiid, isParentRecreated);

        return isParentRecreated;
    }

    private static IResultStatus<MDFObject> createRecreatedLocallyError(MDFObject mdfObject) {

        // The error message is looked up by key, and the error carries the flagged object.
        String message = Messages.getString("DefaultCheckoutValidator.checkout.recreatedLocally");
        return ResultStatus.createErrorWithResult(message, mdfObject);
    }
}
