/*
 * Copies the non-composite relations of a source object onto a target object while the outermost
 * package has container synchronisation turned off. copy walks each relation declared on the
 * target's class. It skips composite relations, relations accepted by the relation filter, and,
 * unless copy-all is configured, relations whose source end is single-valued; each remaining value
 * goes to a to-many or a to-one step. A candidate value is rejected when it lies outside the
 * configured relation-end restriction, inside the scope's composite subtree, or is accepted by the
 * filter. Conflicts go to the optional handler, whose non-OK result stops the copy, and relations
 * that hit protected objects are collected into a warning MultiStatus.
 */
package com.elredor.generalStore.utilities.mofmodel;

import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.status.nodsl.base.IResultStatus;

/**
 * Copies the non-composite relations of a source object to a target object.
 */
public class ExternalRelationCopier
{
    private final MDFObject                    _target;
    private final MDFObject                    _source;
    private final MDFObject                    _scope;
    private ExternalRelationCopierConfiguration          _configuration;
    private final IRelationConflictHandler     _conflictHandler;
    private final Predicate<MDFObject>         _filter;
    private final Predicate<MDFRelationInfo>   _relationCopyFilter;

    /**
     * @param target
     *            This object receives the relations
     * @param source
     *            These are the relations to copy
     * @param scope
     *            relations to the scope or to objects in its composite subtree are not copied
     * @param conflictHandler
     *            if not null, conflicts are passed to it
     * @param filter
     *            objects which are accepted by the filter are not linked to the target
     * @param relationCopyFilter
     *            relations which are accepted by the relationCopyFilter are skipped
     */
    ExternalRelationCopier(final MDFObject target, final MDFObject source, final MDFObject scope,
                    final ExternalRelationCopierConfiguration externalRelationConfiguration, final IRelationConflictHandler conflictHandler,
                    final Predicate<MDFObject> filter, Predicate<MDFRelationInfo> relationCopyFilter)
    {
        _target = target;
        _source = source;
        _scope = scope;
        _configuration = externalRelationConfiguration;
        _conflictHandler = conflictHandler;
        _filter = filter;
        _relationCopyFilter=relationCopyFilter;
    }
    
    /**
     * Runs copy through the outermost package with container sync disabled and casts the result
     * back to IStatus; the target's outermost package must be an IInternalMDFOutermostPackage.
     */
    public IStatus copyWithDisabledReuseSync() {
        return (IStatus) ((IInternalMDFOutermostPackage) _target.mdfGetOutermostPackage())
                .runDisabledSyncContainers(this::copy);
    }

    private IStatus copy()
    {
        // Relations that fail with GIllegalModelAccessException are gathered here instead of
        // stopping the loop, so the remaining relations are still copied.
        Collection<IResultStatus<RefObject>> notCheckedOutElements = new ArrayList<IResultStatus<RefObject>>();
        // Relation infos come from the target's class, and the source is read under each of their
        // role names.
        for (MDFRelationInfo relationInfo : _target.mdfGetClass().mdfGetRelationInfos())
        {
            if (shouldSkipRelationCopy(relationInfo))
            {
                continue;
            }

            Object relationsValue = MDFObjectUtil.getAttributeValueFromMDFObject(_source, relationInfo.getName());
            try {
            IStatus status = copyRelation(relationInfo, relationsValue);
            // The first non-OK status from a relation ends the loop and is returned directly, and
            // any lock warnings gathered so far are not part of it.
            if (!status.isOK()) {
                return status;
            }
            } catch (GIllegalModelAccessException imae)
            {
                // The protected object is looked up by UUID in the target's package and wrapped in
                // a status with severity 2, which is IStatus.WARNING.
                MDFObject protectedObject = _target.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());
                notCheckedOutElements.add(new ResultStatus(2, "vi.mdf.nodsl.modeling.legacy.util", protectedObject));
            }
        }
        
        if (!notCheckedOutElements.isEmpty())
        {
            // A warning MultiStatus is returned only when some relations were skipped because of
            // protected objects; otherwise the copy reports OK.
            return new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", 2, notCheckedOutElements.toArray(new IStatus[0]), Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
        }

        return Status.OK_STATUS;
    }

    /**
     * A relation is skipped when either end is composite, when the relation copy filter accepts
     * it, or when copy-all is off and its source end is single-valued.
     */
    private boolean shouldSkipRelationCopy(MDFRelationInfo relationInfo)
    {
        return (relationInfo.isToTargetIsComposite() || relationInfo.isToSourceIsComposite()) || _relationCopyFilter.test(relationInfo) ||
                (!_configuration.isCopyAllRelation() && !relationInfo.isToSourceMultiple());
    }

    private IStatus copyRelation(MDFRelationInfo relation, Object relationsValue)
    {
        // A Collection value means a to-many relation; anything else, null included, takes the
        // to-one path and must be an MDFObject or null.
        if (relationsValue instanceof Collection<?>)
        {
            return copyToNRelation(relation, (Collection<MDFObject>) relationsValue);
        }
        
        return copyTo1Relation(relation, (MDFObject) relationsValue);
    }

    /**
     * Adds the accepted source values to the target's collection in place, but only after the
     * conflict check has passed.
     */
    private IStatus copyToNRelation(MDFRelationInfo relation, Collection<?> relationsValue)
    {
        String roleName = relation.getName();
        Collection<MDFObject> existingReferencedArtifacts = (Collection<MDFObject>) MDFObjectUtil.getAttributeValueFromMDFObject(_target,
                        roleName);
        boolean useMultipleTypeOfOverwrite = useMultipleTypeOfOverwrite(relation);

        IStatus status = evaluateCopyToNConflicts((Collection<MDFObject>) relationsValue, roleName, existingReferencedArtifacts,
                        useMultipleTypeOfOverwrite);
        // A non-OK conflict result returns before any element is added, so a rejected relation
        // leaves the target collection untouched.
        if (!status.isOK())
        {
            return status;
        }

        // toArray takes a snapshot, so changes to the source collection during the loop do not
        // change which elements are visited.
        for (Object element : relationsValue.toArray())
        {
            if (!shouldTargetValueBeSet((MDFObject) element))
            {
                continue;
            }

            // In type-of overwrite mode the package puts the element into the target collection
            // through its replace-with-reuse call; otherwise the element is appended only when
            // absent, so no duplicates arise.
            if (useMultipleTypeOfOverwrite)
            {
                ((IInternalMDFOutermostPackage) _target.mdfGetOutermostPackage()).mdfReplaceTypeInCollectionWithReuse(
                                existingReferencedArtifacts, (MDFObject) element);
            }
            else if (!existingReferencedArtifacts.contains(element))
            {
                existingReferencedArtifacts.add((MDFObject) element);
            }
        }

        return status;
    }

    /**
     * Builds two one-sided differences: target values missing from the source, and source values
     * missing from the target that would really be set. For example, target {A,B} and source {B,C}
     * give {A} and {C}.
     */
    private IStatus evaluateCopyToNConflicts(Collection<MDFObject> relationsValue, String roleName, Collection<MDFObject> existingReferencedArtifacts,
                    boolean useMultipleTypeOfOverwrite)
    {
        Set<MDFObject> differentInTarget = new HashSet<>(existingReferencedArtifacts);
        Set<MDFObject> differentInSource = new HashSet<>(relationsValue);
        differentInTarget.removeAll(differentInSource);
        differentInSource.removeAll(existingReferencedArtifacts);
        differentInSource.removeIf(added -> !shouldTargetValueBeSet(added));

        // Without a handler no conflicts are reported, and the copy goes on.
        if (_conflictHandler != null)
        {
            if (useMultipleTypeOfOverwrite)
            {
                // In overwrite mode only new source values count, so when there are none the
                // handler is not called.
                if (differentInSource.isEmpty())
                {
                    return Status.OK_STATUS;
                }

                return _conflictHandler.handleOverwriteConflictAtToManyTypeOfRelation(_source, roleName, differentInSource,
                                _target, differentInTarget);
            } else {
             
                return _conflictHandler.checkToManyRelation(_source, roleName, differentInSource, _target, differentInTarget);
            }
        }

        return Status.OK_STATUS;
    }

    private boolean useMultipleTypeOfOverwrite(MDFRelationInfo relation)
    {
        if (_configuration.isOverwriteTargetMultipleTypeOfReuses() && relation.isToTargetIsTypeOf() && relation.isToTargetMultiple())
        {
            return true;
        }

        return false;
    }

    /**
     * Values rejected by shouldTargetValueBeSet are ignored with OK; a null value passes this
     * check and can still be reported as a conflict.
     */
    private IStatus copyTo1Relation(MDFRelationInfo relation, MDFObject valueToSet)
    {
        if (valueToSet != null && !shouldTargetValueBeSet(valueToSet))
        {
            return Status.OK_STATUS;
        }

        String roleName = relation.getName();
        IStatus status = Status.OK_STATUS;
        // The current target value is read first so the conflict branch can compare it with
        // Objects.equals; equal values, including both null, raise no conflict.
        Object existingTargetValue = MDFObjectUtil.getAttributeValueFromMDFObject(_target, roleName);
        // With overwrite on, a non-null value replaces the target's current value outright and no
        // conflict is reported.
        if (_configuration.isOverwriteNotMultiRelation() && (valueToSet != null))
        {
            _target.mdfSetValue(roleName, valueToSet);
        }
        else if (_conflictHandler != null && !Objects.equals(valueToSet, existingTargetValue))
        {
            // there is an conflict and someone wants to know about it!
            status = _conflictHandler.handleConflictAtTo1Relation(_source, roleName, valueToSet, _target, (MDFObject) existingTargetValue,
                            _scope);
        }
        return status;
    }

    /**
     * A value is linked only if it is in the relation-end restriction when one is set, is not in
     * the scope's composite subtree, and is not accepted by the filter.
     */
    private boolean shouldTargetValueBeSet(MDFObject valueToSet)
    {
        return !((_configuration.getRelationEndRestriction() != null && !_configuration.getRelationEndRestriction().contains(valueToSet)) ||
                isObjectInCompositeChain(valueToSet, _scope) || isFiltered(_filter, valueToSet));
    }

    /**
     * Anything that is not an MDFObject, null included, is never treated as filtered.
     */
    private static boolean isFiltered(Predicate<MDFObject> filter, Object element)
    {
        if (element instanceof MDFObject && filter.test((MDFObject) element))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks if the compositeObject is startObject or in the chain of composites of startObject.
     * 
     * @param startObject
     *            The {@link MDFObject} for which the parent composites are tested.
     * @param compositeObject
     *            The tested {@link MDFObject}
     * @return <code>true</code> if the compositeObject is in the compositeChain, else <code>false</code>
     */
    private static boolean isObjectInCompositeChain(MDFObject startObject, MDFObject compositeObject)
    {
        // compositeObject is dereferenced here, so the scope passed from shouldTargetValueBeSet
        // must not be null.
        if (compositeObject.equals(startObject))
        {
            return true;
        }

        // The walk stops before the model root, so the root matches only when it is startObject
        // itself: for V under P under the root, scope P matches but a scope equal to the root does
        // not.
        MDFObject compositeParent = startObject.refImmediateComposite();
        if (compositeParent != null && !compositeParent.mdfIsModelRoot())
        {
            return isObjectInCompositeChain(compositeParent, compositeObject);
        }
        return false;
    }
}
