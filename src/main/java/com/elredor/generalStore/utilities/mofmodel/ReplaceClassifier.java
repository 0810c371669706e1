/*
 * Entry point for changing an element's classifier. A configuration picks the new classifier, the
 * object creator and the reuse and parent options. compute checks access, selects which reuses to
 * replace and runs ReplaceCallable with scopes and container synchronisation disabled. Two
 * factories preset the configuration for string or class classifiers.
 */
package com.elredor.generalStore.utilities.mofmodel;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class ReplaceClassifier<C> {
    private final ReplaceClassifierConfiguration<C> _configuration;

    public ReplaceClassifier(ReplaceClassifierConfiguration<C> configuration) {
        this._configuration = configuration;
    }

    /**
     * String classifier: all reuses are replaced and each replacement is reattached to its parent;
     * other options keep the configuration's defaults.
     */
    public static ReplaceClassifier<String> createForString(MDFObject sourceElement, String newClassifier) {
        ReplaceClassifierConfiguration<String> conf = new ReplaceClassifierConfiguration();
        conf.setSourceElement(sourceElement);
        conf.setNewClassifier(newClassifier);
        conf.setReattachToParent(true);
        conf.setChangeAllReuses(true);
        conf.setObjectCreator(IMDFObjectCreatorReplaceClassifier.byStringClassifier());
        return new ReplaceClassifier(conf);
    }

    /**
     * Class classifier: the source, or its auto-checkout reuses when containers sync, is replaced
     * and reattached to the parent, with no explicit new parents and children not preserved.
     */
    public static ReplaceClassifier<Class<? extends MDFObject>> createForMDFObject(MDFObject sourceElement, Class<? extends MDFObject> newClassifier) {
        ReplaceClassifierConfiguration<Class<? extends MDFObject>> conf = new ReplaceClassifierConfiguration();
        conf.setSourceElement(sourceElement);
        conf.setNewClassifier(newClassifier);
        conf.setObjectCreator(IMDFObjectCreatorReplaceClassifier.byClass());
        conf.setReattachToParent(true);
        conf.setReplacementToNewParent(null);
        conf.setChangeAllReuses(false);
        conf.setPreserveChildren(false);
        return new ReplaceClassifier(conf);
    }

    public MDFObject compute() throws MDFLocalTypeChangeException {
        try {
            // A null source yields null without touching the model.
            if (this._configuration.getSourceElement() == null) {
                return null;
            } else {
                IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage)this._configuration.getSourceElement().mdfGetOutermostPackage();
                // Captured before anything changes; ReplaceCallable uses it to mark replacements
                // as missing CHECKED_OUT.
                boolean sourceWasCheckedIn = outermostPackage.isCheckAccess() && !this._configuration.getSourceElement().mdfIsCheckedOut();
                // With access checking on and no ignore-result active, the change is refused when
                // the source is checked in or when it has a composite parent that is checked in.
                if (outermostPackage.isCheckAccess() && outermostPackage.getIgnoreCheckInStatesAndLocksResult() == null && (!this._configuration.getSourceElement().mdfIsCheckedOut() || this._configuration.getSourceElement().refImmediateComposite() != null && !this._configuration.getSourceElement().refImmediateComposite().mdfIsCheckedOut())) {
                    throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", this._configuration.getSourceElement());
                } else {
                    Set<MDFObject> reuses;
                    // Reuse selection: all reuses when changeAllReuses is set; otherwise, with
                    // synced containers, reuses considering auto-checkout for new children;
                    // otherwise only the source itself.
                    if (this._configuration.isChangeAllReuses()) {
                        reuses = MDFObjectUtil.getReUsesOfObject(this._configuration.getSourceElement(), true, false, false, MDFObject.class);
                    } else if (outermostPackage.isSyncContainers()) {
                        reuses = MDFObjectUtil.getReusesOfObjectConsideringAutoCheckoutForNewChildren(this._configuration.getSourceElement(), true);
                    } else {
                        reuses = Collections.singleton(this._configuration.getSourceElement());
                    }

                    // Example: two reuses with reattachToParent false throw here, before any model
                    // change.
                    if (reuses.size() > 1 && !this._configuration.isReattachToParent()) {
                        throw new IllegalArgumentException(MessageFormat.format("Object {0}:{1}/{2} has more than one reuse. In order to replace it with the classifier {3} reattach-to-parent has to be true.", this._configuration.getSourceElement().mdfGetInterfaceClass(), this._configuration.getSourceElement().getUUID(), this._configuration.getSourceElement().getXMIID(), this._configuration.getNewClassifier()));
                    } else {
                        // The disabled-scope handle is closed when the callable returns or throws.
                        try (MDFAutoCloseable disabledScope = outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
                            ReplaceCallable<C> replaceCallable = new ReplaceCallable(this._configuration, outermostPackage, reuses, sourceWasCheckedIn);
                            return (MDFObject)outermostPackage.runDisabledSyncContainers(replaceCallable);
                        }
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows unwrapped, so MDFLocalTypeChangeException and GIllegalModelAccessException
            // reach the caller as they were thrown.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
