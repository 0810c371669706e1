/*
 * Turns detected mapping problems of an asset update into user feedback. createInfoViewContent
 * builds info-view entries for corrupt type-of relations and corrupt abstractions, and
 * createErrorMessage builds a plain-text summary from the same two problem holders. Each info
 * entry has a top detail page with one row pairing the source and target asset, plus a sub-entry
 * whose detail page lists the offending objects. For the duplicated-type entry,
 * TypeOfChainCalculator supplies the instances of each corrupt type in the source asset, and the
 * rows are grouped by relation. All labels come from Messages, so a missing bundle key shows up as
 * the key text itself.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.Pair;
import aquintos.utilities.collections.MultiValueSetMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.MDFInfoServiceFactory;

public class MappingProblemUserFeedback
{
    /**
     * Width given to every column created here, on both the top and the sub detail pages.
     */
    private static final int COLUMN_WIDTH = 300;

    /**
     * Resolved once when the class loads; createErrorMessage uses this text and the next one as
     * the lines of its summary.
     */
    public static final String DUPLICATED_TYPE_NLS = Messages.getString( "DuplicatedLocalizedTypeInformation.dialogTitle" ); //$NON-NLS-1$

    public static final String ABSTRACTION_IN_SAME_ASSET_NLS =
        Messages.getString( "MappingProblemUserFeedback.illegalAbstractionError" ); //$NON-NLS-1$

    /**
     * Returns a new list of zero, one or two entries. The duplicated-type information comes first
     * if corruptTypeOfs has any, then the abstraction information if corruptAbstractions has any;
     * with both empty the list is empty.
     */
    public static Collection<IInformation> createInfoViewContent( final CorruptTypeOfs corruptTypeOfs,
        final CorruptAbstractions corruptAbstractions,
        final MDFReuseUnit sourceAsset,
        final MDFReuseUnit targetAsset )
    {
        final List<IInformation> informations = new ArrayList<>();
        if ( !corruptTypeOfs.isEmpty() )
        {
            informations.add( createDuplicatedTypeInformation( sourceAsset, targetAsset, corruptTypeOfs.getTypes() ) );
        }
        if ( !corruptAbstractions.isEmpty() )
        {
            informations.add( createCorruptAbstractionsInformation( sourceAsset,
                targetAsset,
                corruptAbstractions.getAbstractionsWithConcretizations() ) );
        }
        return informations;
    }

    /**
     * Builds an ERROR information whose top page shows the asset pair in one row and whose
     * sub-entry lists one row per pair. The first object of each pair goes under the abstraction
     * column and the second under the concretization column, each cast to RefObject for its
     * reference cell; three pairs give three sub rows.
     */
    private static IInformation createCorruptAbstractionsInformation( final MDFReuseUnit sourceAsset,
        final MDFReuseUnit targetAsset,
        final Collection<Pair<MDFObject, MDFObject>> corruptAbstractions )
    {
        final IMDFInfoModelFactory factory = MDFInfoServiceFactory.getInfoModelFactory();
        final IInformation information = factory.createInformation( Messages.getString(
            "MappingProblemUserFeedback.illegalAbstractionInfo" ), LogLevel.ERROR );
        final IDetailPage detailPage = factory.createAndAddDetailPage( information, true );
        final IColumn assetToUpdateColumn = factory.createAndAddColumn( detailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.assetToUpdateColumn" ),
            COLUMN_WIDTH );
        final IColumn updateAssetColumn = factory.createAndAddColumn( detailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.updateAssetColumn" ),
            COLUMN_WIDTH );
        final IDetailEntry detailEntry = factory.createAndAddDetailEntry( detailPage );
        // The source asset lands in the update-asset column and the target asset in the
        // asset-to-update column, placed the same way as in the duplicated-type information.
        factory.createAndAddRefObjectReferenceCell( sourceAsset, detailEntry, updateAssetColumn );
        factory.createAndAddRefObjectReferenceCell( targetAsset, detailEntry, assetToUpdateColumn );

        final IInformationEntry subInformation = factory.createAndAddInformationEntry( information,
            Messages.getString( "MappingProblemUserFeedback.illegalAbstractionSubInfo" ),
            LogLevel.ERROR );
        final IDetailPage subDetailPage = factory.createAndAddDetailPage( subInformation, true );
        final IColumn abstractionColumn = factory.createAndAddColumn( subDetailPage,
            Messages.getString( "MappingProblemUserFeedback.abstractionColumnHeader" ),
            COLUMN_WIDTH );
        final IColumn concretizationColumn = factory.createAndAddColumn( subDetailPage,
            Messages.getString( "MappingProblemUserFeedback.concretizationColumnHeader" ),
            COLUMN_WIDTH );
        for ( final Pair<MDFObject, MDFObject> pair : corruptAbstractions )
        {
            final IDetailEntry subDetailEntry = factory.createAndAddDetailEntry( subDetailPage );
            factory.createAndAddRefObjectReferenceCell( (RefObject)pair.getValue1(), subDetailEntry, abstractionColumn );
            factory.createAndAddRefObjectReferenceCell( (RefObject)pair.getValue2(), subDetailEntry, concretizationColumn );
        }
        return information;
    }

    /**
     * Builds an ERROR information listing, per corrupt type, the source-asset instances that use
     * it, grouped by the relation through which they were found. Only the first row of a group
     * carries the type and the localized relation name. A type reached by two relations with 3 and
     * 1 instances therefore produces 4 rows, 2 of them headed.
     */
    private static IInformation createDuplicatedTypeInformation( final MDFReuseUnit sourceAsset,
        final MDFReuseUnit targetAsset,
        final Collection<MDFObject> corruptTypes )
    {
        final IMDFInfoModelFactory factory = MDFInfoServiceFactory.getInfoModelFactory();

        final IInformation information = factory.createInformation( Messages.getString(
            "DuplicatedLocalizedTypeInformation.infoTitle" ), LogLevel.ERROR ); //$NON-NLS-1$
        final IDetailPage detailPage = factory.createAndAddDetailPage( information, true );
        final IColumn assetToUpdateColumn = factory.createAndAddColumn( detailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.assetToUpdateColumn" ),
            COLUMN_WIDTH );
        final IColumn updateAssetColumn = factory.createAndAddColumn( detailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.updateAssetColumn" ),
            COLUMN_WIDTH );
        final IDetailEntry detailEntry = factory.createAndAddDetailEntry( detailPage );
        factory.createAndAddRefObjectReferenceCell( sourceAsset, detailEntry, updateAssetColumn );
        factory.createAndAddRefObjectReferenceCell( targetAsset, detailEntry, assetToUpdateColumn );

        final IInformationEntry subInformation = factory.createAndAddInformationEntry( information,
            Messages.getString( "DuplicatedLocalizedTypeInformation.subInfoTitle" ),
            LogLevel.ERROR );
        final IDetailPage subDetailPage = factory.createAndAddDetailPage( subInformation, true );
        final IColumn instanceColumn = factory.createAndAddColumn( subDetailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.instanceColumn" ),
            COLUMN_WIDTH );
        final IColumn typeColumn = factory.createAndAddColumn( subDetailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.typeColumn" ),
            COLUMN_WIDTH );
        final IColumn relationNameColumn = factory.createAndAddColumn( subDetailPage,
            Messages.getString( "DuplicatedLocalizedTypeInformation.relationColumn" ),
            COLUMN_WIDTH );
        for ( final MDFObject type : corruptTypes )
        {
            // Keyed by relation info, with a set of instances each; when this map is empty the
            // type adds no rows at all.
            final MultiValueSetMap<MDFRelationInfo, MDFObject> causingInstances = TypeOfChainCalculator.findInstancesOfTypeInReuseUnit( type,
                sourceAsset );
            for ( final Map.Entry<MDFRelationInfo, Set<MDFObject>> entry : causingInstances.entrySet() )
            {
                final MDFRelationInfo relationInfo = entry.getKey();
                final Set<MDFObject> instances = entry.getValue();
                final Iterator<MDFObject> instancesIterator = instances.iterator();
                // An empty instance set is skipped, so no headed row appears without an instance
                // in it.
                if ( instancesIterator.hasNext() )
                {
                    final IDetailEntry firstSubDetailEntry = factory.createAndAddDetailEntry( subDetailPage );
                    final MDFObject firstInstance = instancesIterator.next();
                    factory.createAndAddRefObjectReferenceCell( firstInstance, firstSubDetailEntry, instanceColumn );
                    factory.createAndAddRefObjectReferenceCell( type, firstSubDetailEntry, typeColumn );
                    factory.createAndAddTextDetailCell( getLocalizedRelationName( firstInstance, relationInfo ),
                        firstSubDetailEntry,
                        relationNameColumn );
                    while ( instancesIterator.hasNext() )
                    {
                        final IDetailEntry subDetailEntry = factory.createAndAddDetailEntry( subDetailPage );
                        factory.createAndAddRefObjectReferenceCell( instancesIterator.next(),
                            subDetailEntry,
                            instanceColumn );
                        // Follow-up rows pass null for the type and relation cells, so the group
                        // reads as one block under its headed first row.
                        factory.createAndAddRefObjectReferenceCell( null, subDetailEntry, typeColumn );
                        factory.createAndAddTextDetailCell( null, subDetailEntry, relationNameColumn );
                    }
                }
            }

        }
        return information;
    }

    /**
     * Appends the type-of text and then the abstraction text, each ended by CRLF, for whichever
     * holder is non-empty. With both non-empty the result is two lines; with both empty it is the
     * empty string. The parameter order is the reverse of createInfoViewContent.
     */
    public static String createErrorMessage( final CorruptAbstractions corruptAbstractions,
        final CorruptTypeOfs corruptTypeOfs )
    {
        final StringBuilder errorMessage = new StringBuilder();
        if ( !corruptTypeOfs.isEmpty() )
        {
            errorMessage.append( DUPLICATED_TYPE_NLS );
            errorMessage.append( "\r\n" ); //$NON-NLS-1$
        }
        if ( !corruptAbstractions.isEmpty() )
        {
            errorMessage.append( ABSTRACTION_IN_SAME_ASSET_NLS );
            errorMessage.append( "\r\n" ); //$NON-NLS-1$
        }
        return errorMessage.toString();
    }

    /**
     * Asks the artifact for the NLS name of the relation's technical name and returns that
     * technical name when null comes back, so an untranslated relation still shows a name.
     */
    private static String getLocalizedRelationName( final MDFObject artifact, final MDFRelationInfo relationInfo )
    {
        final String technicalName = relationInfo.getName();
        final String nls = artifact.refNLSName( technicalName );
        if ( nls == null )
        {
            return relationInfo.getName();
        }
        return nls;
    }

}
