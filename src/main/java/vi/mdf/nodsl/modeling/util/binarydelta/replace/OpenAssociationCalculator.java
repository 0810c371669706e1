/*
 * Finds, for a root artifact, the association ends that leave the set of artifacts taken along in
 * an update. getRelevantArtifacts first gathers the root with its subtree. It then adds, breadth
 * first, every artifact reached through core or boundary aggregation associations, each again with
 * its subtree. findExternalRelations walks the association and composite-parent references of that
 * set, skips type-of-like ones, and sorts each reference end into external or internal records,
 * which OpenAssociationCalculationResult indexes.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

/**
 * Helper class to centralize the logic to find relations of an artifact that are going to be lost during an update.
 * 
 * This includes associations which remain as open relations after update and in particular lost type of relations that
 * are not included in the update asset.
 */
public class OpenAssociationCalculator
{

    public static OpenAssociationCalculationResult calculateOpenAssociations( final MDFObject rootArtifact )
    {

        final Set<MDFObject> relevantArtifacts = getRelevantArtifacts( rootArtifact );
        return findExternalRelations( relevantArtifacts );
    }

    /**
     * Each end of each kept reference yields one record. An end outside the set becomes an
     * external record. An end inside the set becomes an external record flagged as a potential
     * lost type instance when the relation's toSource end is type-of, and an internal record
     * otherwise. A reference from A to B, both in the set, on a non-type-of relation becomes an
     * internal record.
     */
    private static OpenAssociationCalculationResult findExternalRelations( final Set<MDFObject> containedArtifacts )
    {
        final Collection<ReplaceOpenAssociationInformation> externalRelations = new ArrayList<>();
        final Collection<ReplaceOpenAssociationInformation> internalRelations = new ArrayList<>();

        for ( final MDFObject sourceArtifact : containedArtifacts )
        {
            // Unlike getRelevantArtifacts, this also walks composite-parent references, so those
            // ends are classified as well.
            final Iterable<MDFReference> references = sourceArtifact.mdfReferences( EnumSet.of( MDFReferenceIteratorKind.ALL_ASSOCIATIONS,
                MDFReferenceIteratorKind.COMPOSITE_PARENT ),
                false );
            for ( final MDFReference reference : references )
            {
                if ( isTypeOfLike( reference ) )
                {
                    continue;
                }
                // Read once per reference and stored on each record from it, except potential lost
                // type instances, which get false.
                final boolean composite = reference.getRelationInfo().isToTargetIsComposite();
                for ( final Iterator<MDFObject> iterator = reference.iterator() ; iterator.hasNext() ; )
                {
                    final MDFObject relationEnd = iterator.next();
                    if ( !containedArtifacts.contains( relationEnd ) )
                    {
                        externalRelations.add( createOpenAssociationInfo( sourceArtifact,
                            reference,
                            relationEnd,
                            false,
                            composite ) );
                    }
                    else if ( reference.getRelationInfo().isToSourceIsTypeOf() )
                    {
                        externalRelations.add( createOpenAssociationInfo( sourceArtifact,
                            reference,
                            relationEnd,
                            true,
                            false ) );
                    }
                    else
                    {
                        internalRelations.add( createOpenAssociationInfo( sourceArtifact,
                            reference,
                            relationEnd,
                            false,
                            composite ) );
                    }
                }
            }
        }

        return new OpenAssociationCalculationResult( externalRelations, internalRelations );
    }

    /**
     * Computes the set of elements that are relevant to calculate the external relations of given base element.
     * 
     * @param baseElement
     *            the element from which the relevant elements should be calculated.
     */
    public static Set<MDFObject> getRelevantArtifacts( final MDFObject baseElement )
    {
        // containedArtifacts is the result. The worklist only receives artifacts that were new to
        // that set, so each artifact is expanded once and aggregation cycles end.
        final Set<MDFObject> containedArtifacts = new HashSet<>();
        final LinkedList<MDFObject> addedArtifacts = new LinkedList<>( addWithChildren( baseElement, containedArtifacts ) );

        while ( !addedArtifacts.isEmpty() )
        {
            // Taking from the front makes the walk breadth first.
            final MDFObject artifact = addedArtifacts.remove( 0 );
            final Iterable<MDFReference> references = artifact.mdfReferences( EnumSet.of( MDFReferenceIteratorKind.ALL_ASSOCIATIONS ),
                false );

            for ( final MDFReference reference : references )
            {
                // Only core or boundary aggregation ends pull further artifacts, with their
                // subtrees, into the set; other associations are left for findExternalRelations to
                // classify.
                if ( !isCoreOrBoundaryAggregation( reference ) )
                {
                    continue;
                }

                for ( final Iterator<MDFObject> iterator = reference.iterator() ; iterator.hasNext() ; )
                {
                    final MDFObject typeOfEnd = iterator.next();
                    addedArtifacts.addAll( addWithChildren( typeOfEnd, containedArtifacts ) );
                }
            }
        }
        return containedArtifacts;
    }

    private static ReplaceOpenAssociationInformation createOpenAssociationInfo( final MDFObject sourceArtifact,
        final MDFReference reference,
        final MDFObject relationEnd,
        final boolean potentialLostTypeInstance,
        final boolean composite )
    {
        final ReplaceOpenAssociationInformation associationInfo = new ReplaceOpenAssociationInformation( potentialLostTypeInstance,
            composite );
        associationInfo._sourceClassName = sourceArtifact.mdfGetQualifiedType();
        associationInfo._sourceXmiid = sourceArtifact.getXMIID();
        associationInfo._sourceUuid = sourceArtifact.getUUID();
        associationInfo._targetXmiid = relationEnd.getXMIID();
        associationInfo._targetUuid = relationEnd.getUUID();
        associationInfo._targetRevisionId = -1L; // unknown for external
        // associations
        associationInfo._targetRoleName = reference.getRelationInfo().getQualifiedName();
        associationInfo._typeOfEnd = false;
        return associationInfo;
    }

    /**
     * True when any end tag of the relation is in MDFTag.TYPEOF_OR_TYPEOF_LIKE; such references
     * produce neither external nor internal records.
     */
    private static boolean isTypeOfLike( final MDFReference reference )
    {
        final Collection<MDFTag> associationEndTags = reference.getRelationInfo().getAssociationEndTags();
        return associationEndTags.stream().anyMatch( MDFTag.TYPEOF_OR_TYPEOF_LIKE::contains );
    }

    private static boolean isCoreOrBoundaryAggregation( final MDFReference reference )
    {
        final Collection<MDFTag> associationEndTags = reference.getRelationInfo().getAssociationEndTags();
        if ( !associationEndTags.contains( MDFTag.RU_CORE_AGGREGATION )
            && !associationEndTags.contains( MDFTag.RU_BOUNDARY_AGGREGATION ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Adds the element and then each element of its subtree, returning only those not yet in
     * containedArtifacts. If the element is already present but one child is not, just that child
     * is returned.
     */
    private static Collection<MDFObject> addWithChildren( final MDFObject baseElement,
        final Set<MDFObject> containedArtifacts )
    {
        final Set<MDFObject> addedArtifacts = new HashSet<>();
        addToContainedArtifacts( baseElement, containedArtifacts, addedArtifacts );
        baseElement.subtree().forEach( child -> addToContainedArtifacts( child, containedArtifacts, addedArtifacts ) );
        return addedArtifacts;
    }

    private static void addToContainedArtifacts( final MDFObject artifact,
        final Set<MDFObject> containedArtifacts,
        final Set<MDFObject> addedArtifacts )
    {
        if ( containedArtifacts.add( artifact ) )
        {
            addedArtifacts.add( artifact );
        }
    }

}
