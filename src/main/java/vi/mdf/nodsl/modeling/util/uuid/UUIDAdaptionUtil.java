/*
 * Fills in missing revision, branch, root flag and context parts of a model root's composed UUID
 * and, when the repository supports reusable containers, gives every container root a branch and a
 * revision. The public entry points run this inside the outermost package's operation() scope,
 * with authority management disabled, or both. adaptUUIDs(MDFObject) first calls
 * createInitialRevisionAndBranchForRoot and then walks the repository's UUID-to-object map. A UUID
 * is written back through mdfInternalSetUUID only when one of its parts changed, and each newly
 * assigned branch is registered under the name "-".
 */
package vi.mdf.nodsl.modeling.util.uuid;

import aquintos.log.Log;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.ComposedUUIDUtil;
import aquintos.uuid.GUIDgeneration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * Util class for initialyzing and backwards compatibility of existing UUIDs
 */
public class UUIDAdaptionUtil {

    /**
     * Initialize root UUIDs 
     * @param outermostPackage
     * @param uuidAdapter
     */
    public static void adaptUUIDs(final MDFOutermostPackage outermostPackage, IUUIDAdapter uuidAdapter) {

        // The operation scope stays open for the whole adapter call and is closed even when the
        // adapter throws.
        try (MDFAutoCloseable state = ((IInternalMDFOutermostPackage) outermostPackage).operation()) {
            try {
                ((IInternalMDFOutermostPackage) outermostPackage).runAuthorityManagementDisabled(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // The adapter gets the package through its internal interface, and its
                        // return value is discarded.
                        return uuidAdapter.adaptUUIDs((IInternalMDFOutermostPackage) outermostPackage);
                    }
                });
            } catch (Exception e) {
                // Exceptions from the adapter or from authority management are logged and
                // swallowed, so the caller goes on normally; only errors that are not Exceptions,
                // or failures of the scope itself, reach the rethrow below.
                Log.logException("", e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Initialize root UUIDs
     * @param modelRoot the model the adaption of IDs should happen for
     */
    public static void adaptUUIDs2(final MDFObject modelRoot) {
        final MDFOutermostPackage outermostPackage = modelRoot.mdfGetOutermostPackage();
        // Unlike the adapter variant, this one rethrows after logging, so the caller sees the
        // failure.
        try {
            IInternalMDFOutermostPackage iPkg = (IInternalMDFOutermostPackage) outermostPackage;
            iPkg.runAuthorityManagementDisabled(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The inner call opens its own operation scope while authority management is
                    // still disabled.
                    UUIDAdaptionUtil.adaptUUIDs(modelRoot);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.logException("", e);
            throw sneakyThrow(e);
        }
    }

    /**
     * Initialize root UUIDs
     * @param modelRoot the model the adaption of IDs should happen for
     */
    public static void adaptUUIDs(MDFObject modelRoot) {

        MDFOutermostPackage repository = modelRoot.mdfGetOutermostPackage();
        try (MDFAutoCloseable state = ((IInternalMDFOutermostPackage) repository).operation()) {
            // The root is completed first, including its context UUID, which the container loop
            // below never sets.
            createInitialRevisionAndBranchForRoot(modelRoot);

            if (repository.hasReusableContainerSupport()) {
                // Iterates a snapshot of the map values rather than the live view while UUIDs are
                // being rewritten.
                Collection<MDFObject> values = new ArrayList<>(repository.getUUID2MDFObject().values());
                for (MDFObject mdfObject : values) {
                    if (mdfObject.mdfIsMDFContainerRoot()) {
                        ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
                        boolean modified = false;
                        // Only a null branch counts as missing here; an empty branch string is
                        // left as it is, unlike in createInitialRevisionAndBranchForRoot.
                        if (uuid.getBranchUUID() == null) {
                            ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(uuid, null);
                            repository.addBranchUuid2Name(uuid.getBranchUUID(), "-");
                            modified = true;
                        }
                        if (uuid.getRevision() == null || uuid.getRevision().length() == 0) {
                            uuid.setRevision("0");
                            modified = true;
                        }
                        if (modified) {
                            ((InternalMDFObject) mdfObject).mdfInternalSetUUID(uuid.toString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Initialize revision, context and branch information on root container.
     * @param modelRoot
     */
    public static void createInitialRevisionAndBranchForRoot(MDFObject modelRoot) {
        // Tracks whether any part changed, so that the UUID is written back at most once, at the
        // end.
        boolean changed = false;
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(modelRoot.getUUID());
        // A relative revision is replaced as well, so after this step the root always carries the
        // absolute revision "0" or its earlier absolute value.
        if (composedUUID.isRelativeRevision() || composedUUID.getRevision() == null
                || composedUUID.getRevision().length() == 0) {
            changed = true;
            // set relative revision to null revision
            composedUUID.setRevision("0");
        }
        // For example, a root with object UUID X and no branch gets branch X, and X is registered
        // under the name "-".
        if (composedUUID.getBranchUUID() == null || composedUUID.getBranchUUID().length() == 0) {
            // set branch to object UUID
            composedUUID.setBranchUUID(composedUUID.getObjectUUID());
            modelRoot.mdfGetOutermostPackage().addBranchUuid2Name(composedUUID.getBranchUUID(), "-");
            changed = true;
        } else {
            // register a name for the branch if none is known yet
            if (modelRoot.mdfGetOutermostPackage().getBranchName(composedUUID.getBranchUUID()) == null) {
                modelRoot.mdfGetOutermostPackage().addBranchUuid2Name(composedUUID.getBranchUUID(), "-");
            }
        }
        if (!composedUUID.isRoot()) {
            composedUUID.setRoot(true);
            changed = true;
        }

        if (composedUUID.getContextUUID() == null || composedUUID.getContextUUID().length() == 0) {
            // Each call that finds no context generates a fresh GUID, so two roots that both lack
            // one end up with different contexts.
            composedUUID.setContextUUID(GUIDgeneration.generate());
            changed = true;
        }

        if (changed) {
            ((InternalMDFObject) modelRoot).mdfInternalSetUUID(composedUUID.toString());
        }
    }

    /**
     * Rethrows the given throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is inferred as an unchecked type at the call site, the throwable is rethrown
        // unchanged without a throws clause; the RuntimeException return type only lets callers
        // write "throw sneakyThrow(t)", and the method never returns.
        throw (T) thrown;
    }
}
