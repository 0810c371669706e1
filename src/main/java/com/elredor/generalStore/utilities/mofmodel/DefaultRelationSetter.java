/*
 * Links a configuration's value object to its target through a relation, following flags that
 * control the type check, removal from the source side and overwriting of single-valued ends.
 */
package com.elredor.generalStore.utilities.mofmodel;

import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

class DefaultRelationSetter
{
    /**
     * The value is cast to MDFObject without a check; when the type check is on, a value whose
     * interface class does not fit the target end's feature type is ignored and nothing changes.
     */
    public static void setRelation(RelationSetterConfiguraiton configuration)
    {
        final MDFRelationInfo relationInfo = configuration.getRelationInfo();
        final MDFRelationInfo targetRelationInfo = configuration.getTargetRelationInfo();
        final Object sourceRelation = configuration.getSourceRelation();
        final Object targetRelation = configuration.getTargetRelation();
        final boolean isCheckForTargetType = configuration.isCheckForTargetType();
        final boolean isDeleteSourceUpperBounds = configuration.isDeleteSourceUpperBounds();
        final boolean isOverwriteNotMulitRelation = configuration.isOverwriteNotMultiRelation();
        final MDFObject target = configuration.getTarget();
        final MDFObject value = (MDFObject) configuration.getValue();

        if (isCheckForTargetType && !targetRelationInfo.getFeatureType().isAssignableFrom(value.mdfGetInterfaceClass()))
        {
            return;
        }

        // For to-many ends the target relation must be a List; a non-list, or a value it already
        // contains, leaves everything unchanged, so no duplicate is ever added.
        if (relationInfo.isToTargetMultiple())
        {
            if (!(targetRelation instanceof List<?>))
            {
                return;
            }
            if (((List<?>) targetRelation).contains(value))
            {
                return;
            }
            // When removal is enabled and the source end has an upper bound, the value is first
            // taken out of the source relation, which must then be a List.
            if (isDeleteSourceUpperBounds && relationInfo.isToSourceHasUpperBound())
            {
                ((List<?>) sourceRelation).remove(value);
            }
            ((List<MDFObject>) targetRelation).add(value);
        }
        else
        {
            // A single-valued end is written only when it is still null or overwriting is allowed;
            // otherwise the existing link is kept.
            if (isOverwriteNotMulitRelation || (targetRelation == null))
            {
                target.mdfSetValue(targetRelationInfo.getName(), value);
            }
        }
    }
}
