/*
 * Checks that a loaded model is internally consistent and throws on the first mismatch it finds.
 * checkModelIntegrityIfEnabled runs the full check only when the checkModelIntegrity system
 * property is true and dynamic load is active, and it logs a ModelInconsistentException instead of
 * passing it on. checkModelIntegrity first requires every reused container to have a container
 * type. It then walks each loaded object: the object's container must have a root and a type, a
 * non-root object must have a composite parent, and each reference is checked against its opposite
 * end (for real objects) or against the loaded-object map (for proxies). The private helpers share
 * no state, and each throws on its first violation, so the objects after it are not inspected.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.core.mm.container.MContainerInstance;
import aquintos.log.Log;
import aquintos.mdf.MDFObjectProxy;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

public class ModelUtil
{
    public static void checkModelIntegrityIfEnabled(final MDFOutermostPackage model)
    {
        // Boolean.getBoolean is true only when the system property is set to the text true, in any
        // case, so by default nothing is checked; the database condition is evaluated only after
        // that test passes.
        if (Boolean.getBoolean("checkModelIntegrity")
            && (model.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()))
        {
            try
            {
                checkModelIntegrity(model);
            }
            catch (final ModelInconsistentException e)
            {
                // A ModelInconsistentException raised by the walk is logged rather than rethrown,
                // so the caller of this method carries on after such a finding.
                Log.logException("checkModelIntegrity failed", e);
            }
        }
    }

    @SuppressWarnings("resource")
    public static void checkModelIntegrity(final MDFOutermostPackage model)
    {
        // Both handles are opened before any check and are closed in reverse order when the block
        // ends, also when a check throws. The cast means the model must implement
        // IInternalMDFOutermostPackage, or a ClassCastException is raised before any check runs.
        try(MDFAutoCloseable outermostPackageHandle =
            model.getMdfScopeHandler().execWithDisabledScope();
            MDFAutoCloseable handle =
            ((IInternalMDFOutermostPackage) model).execWithAuthorityManagementDisabled())
        {

            // Only objects present in the loaded UUID map are walked, and each reference is
            // checked from the side of the object that holds it.
            final Collection<MDFObject> objects = model.getLoadedUUID2MDFObject().values();

            // Check that all containers have a container type
            for (final MContainerInstance<?> container : model.getReusedContainers())
            {
                if (container.mdfGetContainerType() == null)
                {
                    throw new MDFRuntimeException(String.format("Container without container type %s", container.toString()));
                }
            }

            // Check that the relations between the loaded objects are consistent
            for (final MDFObject object : objects)
            {
                // The order of checks decides which error is reported first: container root and
                // type, then the parent, then each reference in turn.
                checkContainerRoot(object);
                checkParentExists(object);
                // A fresh map per object is filled with relation names as keys, each mapped to
                // either a single value or a Collection of values, which is why both shapes are
                // handled below; the cast requires every loaded object to be an InternalMDFObject.
                final Map<String, Object> references = new HashMap<>();
                ((InternalMDFObject) object).mdfGetReferencesInternal(references);
                Set<Entry<String, Object>> entrySet = references.entrySet();
                for (Entry<String, Object> entry : entrySet)
                {
                    Object valueObject = entry.getValue();
                    if (valueObject instanceof Collection)
                    {
                        @SuppressWarnings("unchecked")
                        Collection<Object> valueObjectCollection = (Collection<Object>) valueObject;
                        for (Object valueObjectItem : valueObjectCollection)
                        {
                            if (valueObjectItem instanceof MDFObject)
                            {
                                checkBackRelation(entry.getKey(), object, (MDFObject) valueObjectItem);
                            }
                            // This is a separate if rather than an else-if, so each item is tested
                            // against both kinds on its own; items of neither kind, including
                            // null, are skipped.
                            if (valueObjectItem instanceof MDFObjectProxy)
                            {
                                checkNotExists(model, (MDFObjectProxy) valueObjectItem, object.getXMIID(), entry.getKey());
                            }
                        }
                    }
                    else
                    {
                        // A single-valued reference that is null or of another type matches
                        // neither branch and is not checked.
                        if (valueObject instanceof MDFObject)
                        {
                            checkBackRelation(entry.getKey(), object, (MDFObject) valueObject);
                        }
                        else if (valueObject instanceof MDFObjectProxy)
                        {
                            checkNotExists(model, (MDFObjectProxy) valueObject, object.getXMIID(), entry.getKey());
                        }
                    }
                }
            }
        }
    }

    private static void checkParentExists(MDFObject obj)
    {
        // Model roots are exempt; any other object without an immediate composite is reported.
        if (!obj.mdfIsModelRoot() && obj.refImmediateComposite() == null)
        {
            throw new ModelInconsistentException(
                new StringBuilder("Parent artifact ").append(obj).append("not set").toString());
        }

    }

    private static void checkContainerRoot(MDFObject obj)
    {
        // The container is read twice, once for its root and once for its type, and each missing
        // value gives its own message.
        if (obj.mdfGetMDFContainer().mdfGetRoot() == null)
        {
            throw new ModelInconsistentException(
                new StringBuilder("Container root ").append(obj.getXMIID()).append("not set").toString());
        }

        if (obj.mdfGetMDFContainer().mdfGetContainerType() == null)
        {
            throw new ModelInconsistentException(
                new StringBuilder("Container type ").append(obj.mdfGetMDFContainer()).append("not set").toString());
        }

    }

    private static void checkNotExists(MDFOutermostPackage model, MDFObjectProxy objectProxy, String sourceOfRelationName, String relationName)
    {
        // A proxy fails the check when an object with the same XMIID is already loaded, so a
        // relation that still points at a proxy for a loaded object counts as inconsistent.
        if (model.getLoadedXMIID2MDFObject().get(objectProxy.getXmiid()) != null)
        {
            throw new ModelInconsistentException(
                new StringBuilder("MDFObjectProxy existing for MDFObject XMIID: ").append(objectProxy.getXmiid())
                    .append(" in relation ").append(relationName).append(" from ").append(sourceOfRelationName).toString());
        }
    }

    private static void checkBackRelation(String relationName, MDFObject src, MDFObject target)
    {
        // The relation is resolved by name from the source, and its opposite role name is then
        // used to read the matching end on the target.
        MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(src, relationName);
        Object backReference = target.mdfGetValue(relationInfo.getOppositeRoleName());
        if (backReference instanceof Collection)
        {
            Collection<?> targetCollection = (Collection<?>) backReference;
            boolean contains = targetCollection.contains(src);
            if (!contains)
            {
                throw new ModelInconsistentException(
                    new StringBuilder("Relation ").append(relationName).append(" is missing between ")
                        .append(target.getXMIID()).append(" and ").append(src.getXMIID()).toString());
            }
        }
        else
        {
            // Objects.equals also covers a null back reference: because src is not null, an empty
            // single-valued opposite end is reported as missing.
            if (!Objects.equals(backReference, src))
            {
                throw new ModelInconsistentException(
                    new StringBuilder("Relation ").append(relationName).append(" is missing between ")
                        .append(target.getXMIID()).append(" and ").append(src.getXMIID()).toString());
            }
        }
        // Objects in the same container pass without further checks. Otherwise, with src in
        // container A and target in container B, B must appear among A's child containers and B's
        // parent container must be A.
        if (relationInfo.isToSourceIsComposite())
        {
            if (!src.mdfGetMDFContainer().equals(target.mdfGetMDFContainer()))
            {
                if (!src.mdfGetMDFContainer().mdfGetChildContainer().contains(target.mdfGetMDFContainer()))
                {
                    throw new ModelInconsistentException(new StringBuilder("Container hierarchy for ")
                        .append(src.getXMIID()).append(" and ").append(target.getXMIID()).append(" is not correct").toString());
                }
                if (!target.mdfGetMDFContainer().mdfGetParentContainer().equals(src.mdfGetMDFContainer()))
                {
                    throw new ModelInconsistentException(new StringBuilder("Container hierarchy for ")
                        .append(src.getXMIID()).append(" and ").append(target.getXMIID()).append(" is not correct").toString());
                }
            }
        }
        else if (relationInfo.isToTargetIsComposite())
        {
            //The container of source is a child of the container of target
            if (!src.mdfGetMDFContainer().equals(target.mdfGetMDFContainer()))
            {
                // Mirror of the branch above: with src in container A and target in container B, A
                // must appear among B's child containers and A's parent container must be B.
                boolean containerContainsChild = target.mdfGetMDFContainer().mdfGetChildContainer().contains(src.mdfGetMDFContainer());
                if (!containerContainsChild)
                {
                    throw new ModelInconsistentException(new StringBuilder("Container hierarchy for ")
                        .append(target.getXMIID()).append(" and ").append(src.getXMIID()).append(" is not correct").toString());
                }
                boolean containerParentEqualsTargetParentContainer = src.mdfGetMDFContainer().mdfGetParentContainer().equals(target.mdfGetMDFContainer());
                if (!containerParentEqualsTargetParentContainer)
                {
                    throw new ModelInconsistentException(new StringBuilder("Container hierarchy for ")
                        .append(src.getXMIID()).append(" and ").append(target.getXMIID()).append(" is not correct").toString());
                }
            }
        }
    }
}
