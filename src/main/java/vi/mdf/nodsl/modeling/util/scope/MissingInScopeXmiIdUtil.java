package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxy;
import aquintos.utilities.ISafeAutoCloseable;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedRelationAccessAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.event.AbstractMDFRefusedActionListener;

/**
 * Helper class to check which elements of a chunk are missing in the scope.
 */
public class MissingInScopeXmiIdUtil {

    /**
     * Helper class to use the try-with-resources statement to make sure the listener is hooked,
     * loads the data and unhooks it in the end.
     */
    public static final class MissingInScopeXmiIdRecordingAutoCloseable<T> implements ISafeAutoCloseable {

        /**
         * The {@linkplain MDFRefusedActionListener} that is hooked during the execution.
         */
        private final MissingInScopeRefusedActionListener _refusedActionListener;

        /**
         * Create instance and hook the listener.
         */
        private MissingInScopeXmiIdRecordingAutoCloseable(MDFOutermostPackage outermostPackage) {

            // The listener is hooked in the constructor, so recording starts as soon as the
            // try-with-resources acquires this object. It stops only in close().
            _refusedActionListener = new MissingInScopeRefusedActionListener(outermostPackage);
            hookListener();
        }

        /**
         * If called, the listener is hooked.
         */
        private void hookListener() {
            _refusedActionListener.hook();
        }

        /**
         * After the execution, the method is called to make sure the listeners are unhooked again.
         */
        @Override
        public void close() {
            unhookListeners();
        }

        /**
         * Disable the listener again.
         */
        private void unhookListeners() {
            _refusedActionListener.unhook();
        }

        /**
         * Get all xmi ids that are marked as missing.
         *
         * @return Xmi IDs that are mentioned in the explored object tree bot not in scope. Will
         *     never be null.
         */
        public Set<String> getObjectProxyXmiIds() {
            // This is the listener's live set, not a copy. It keeps growing until close() unhooks
            // the listener.
            return _refusedActionListener._missingXmiIds;
        }

        /**
         * Get xmi ids of no read access proxies.
         *
         * <p>Only used internally to be combined with additional information.
         *
         * @return the xmi ids of no read access proxies.
         */
        public Set<String> getNoReadAccessProxyXmiIds() {
            return _refusedActionListener._noReadXmiIds;
        }
    }

    /**
     * Create an auto-closeable that records every refused in-scope access that is made during
     * its lifetime.
     *
     * @param outermostPackage The outermost package to hook the listeners on.
     * @return The auto-closeable that records the xmi ids.
     */
    public static <T>
            MissingInScopeXmiIdRecordingAutoCloseable<T> execWithMissingInScopeXmiIdRecording(
                    MDFOutermostPackage outermostPackage) {
        return new MissingInScopeXmiIdRecordingAutoCloseable<>(outermostPackage);
    }

    /**
     * This object implements the actual business logic behind the
     * MissingInScopeXmiIdRecordingAutoCloseable.
     *
     * <p>As a rule of thumb: This class should not be called outside of {@linkplain
     * MissingInScopeXmiIdRecordingAutoCloseable}, because then there is no one to hook and unhook
     * the new listener.
     */
    private static final class MissingInScopeRefusedActionListener
            extends AbstractMDFRefusedActionListener {
        /** Xmi ids of the proxies that are not in scope. */
        private final Set<String> _missingXmiIds = new HashSet<>();

        /** Xmi ids of the proxies that are no-read-access proxies. */
        private final Set<String> _noReadXmiIds = new HashSet<>();

        /** The thread that is interesting for refused accesses. */
        private final Thread _relevantThread;

        /** The outermost package of the element. */
        private final MDFOutermostPackage _outermostPackage;

        /**
         * Create a listener.
         *
         * @param outermostPackage The outermost package the accesses should be listened on.
         */
        public MissingInScopeRefusedActionListener(MDFOutermostPackage outermostPackage) {
            _outermostPackage = outermostPackage;
            // Only the thread that creates the listener is recorded, so the auto-closeable must be
            // created on the thread that performs the accesses.
            _relevantThread = Thread.currentThread();
        }

        /**
         * Hook the listener.
         */
        public void hook() {
            _outermostPackage.addMDFRefusedActionListener(this);
        }

        /**
         * Unhook the listener.
         */
        public void unhook() {
            _outermostPackage.removeMDFRefusedActionListener(this);
        }

        /**
         * Method that is called when a relation of a proxy object is accessed.
         *
         * @param action The action describes in detail what object was accessed and wether the
         *     access was successful.
         */
        @Override
        public void refusedRelationAccess(MDFRefusedRelationAccessAction action) {

            //noinspection ConstantConditions
            if (_relevantThread != null && Thread.currentThread() != _relevantThread) {
                // Refused accesses made by other threads while the listener is hooked are ignored.
                return;
            }

            Object targetArtifact = action.getTargetArtifact();

            // The proxy held by the action may since have been replaced by a newer one with the
            // same xmi id. The current one decides which set the id goes into.
            if (targetArtifact instanceof AbstractMDFObjectProxy) {
                targetArtifact = getCurrentProxy((AbstractMDFObjectProxy) targetArtifact);
            }

            // A target that is neither kind of proxy records nothing. An xmi id can end up in both
            // sets if separate accesses resolve to different proxy kinds.
            if (targetArtifact instanceof MDFObjectProxy) {
                _missingXmiIds.add(((MDFObjectProxy) targetArtifact).getXmiid());
            } else if (targetArtifact instanceof MDFNoReadAccessProxy) {
                _noReadXmiIds.add(((MDFNoReadAccessProxy) targetArtifact).getXmiid());
            }
        }

        /**
         * Called on every refused access to an MDF object proxy.
         *
         * @param action the information what object and action it are.
         */
        @Override
        public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {

            //noinspection ConstantConditions
            if (_relevantThread != null && Thread.currentThread() != _relevantThread) {
                return;
            }

            AbstractMDFObjectProxy source = action.getSource();
            // The source is resolved the same way as relation targets, so both callbacks classify
            // a replaced proxy by its current type.
            source = getCurrentProxy(source);

            if (source instanceof MDFObjectProxy) {
                _missingXmiIds.add(((MDFObjectProxy) source).getXmiid());
            } else if ((Object) source instanceof MDFNoReadAccessProxy) {
                // Widening to Object lets the instanceof check and the cast compile whatever the
                // static relation between the two proxy types is.
                _noReadXmiIds.add(((MDFNoReadAccessProxy) (Object) source).getXmiid());
            }
        }

        /**
         * If {@code targetArtifact} is a proxy that was loaded afterwards, use it.
         *
         * @param targetArtifact The proxy that was accessed.
         * @return The new proxy object if an up-to-date object is
         *     available, otherwise {@code targetArtifact}.
         */
        private AbstractMDFObjectProxy getCurrentProxy(AbstractMDFObjectProxy targetArtifact) {
            String xmiid = targetArtifact.getXmiid();
            // This cast assumes the package passed in also implements
            // IInternalMDFOutermostPackage. Any other package fails here with a
            // ClassCastException.
            AbstractMDFObjectProxy proxy =
                    ((IInternalMDFOutermostPackage) _outermostPackage).getProxy(xmiid);
            // A null lookup result or the same instance leaves the accessed proxy as the result.
            if (proxy != null && proxy != targetArtifact) {
                targetArtifact = proxy;
            }
            return targetArtifact;
        }
    }
}
