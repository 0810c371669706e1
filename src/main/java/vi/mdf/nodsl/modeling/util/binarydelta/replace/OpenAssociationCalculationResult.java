/*
 * Indexes the association records produced by OpenAssociationCalculator for two kinds of lookup,
 * kept separately for external and internal associations. The constructor fills both indexes of
 * each kind through fillMappings. Afterwards a single record is found by source xmiid, target
 * xmiid and target role name, and all records of a source artifact are found by its xmiid. Only
 * the external side can grow later, through addExternalAssociationForSourceXmiid, which writes
 * into both external indexes.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class OpenAssociationCalculationResult
{
    /**
     * One record per (source xmiid, target xmiid, target role name); a later record with the same
     * three values replaces the earlier one.
     */
    private Map<RelationKey, ReplaceOpenAssociationInformation> _externalAssociationsByRelationKey;

    private Map<RelationKey, ReplaceOpenAssociationInformation> _internalAssociationsByRelationKey;

    /**
     * Several records per source xmiid, since one artifact can have many open associations.
     */
    private IMultiValueMap<String, ReplaceOpenAssociationInformation> _externalAssociationsByXmiid;

    private IMultiValueMap<String, ReplaceOpenAssociationInformation> _internalAssociationsByXmiid;

    public OpenAssociationCalculationResult( final Collection<ReplaceOpenAssociationInformation> openExternalAssociations,
        final Collection<ReplaceOpenAssociationInformation> internalAssociations )
    {
        _externalAssociationsByRelationKey = new HashMap<>();
        _internalAssociationsByRelationKey = new HashMap<>();
        _externalAssociationsByXmiid = new MultiValueSetMap<>();
        _internalAssociationsByXmiid = new MultiValueSetMap<>();

        fillMappings( openExternalAssociations, _externalAssociationsByRelationKey, _externalAssociationsByXmiid );
        fillMappings( internalAssociations, _internalAssociationsByRelationKey, _internalAssociationsByXmiid );
    }

    /**
     * Adds every record to both given indexes: under its RelationKey, where a duplicate key keeps
     * the last record, and under its source xmiid in the multi-value map. Two references from
     * artifact A to B with different role names give two relation keys but one xmiid key holding
     * both.
     */
    private void fillMappings( final Collection<ReplaceOpenAssociationInformation> association,
        final Map<RelationKey, ReplaceOpenAssociationInformation> relationKeyMapping,
        final IMultiValueMap<String, ReplaceOpenAssociationInformation> xmiidMapping )
    {
        for ( final ReplaceOpenAssociationInformation associationInformation : association )
        {
            final RelationKey key = new RelationKey( associationInformation._sourceXmiid,
                associationInformation._targetXmiid,
                associationInformation._targetRoleName );
            relationKeyMapping.put( key, associationInformation );
            xmiidMapping.put( associationInformation._sourceXmiid, associationInformation );
        }
    }

    public Collection<ReplaceOpenAssociationInformation> getOpenExternalAssociationsForSourceXmiid( final String xmiid )
    {
        return _externalAssociationsByXmiid.get( xmiid );
    }

    /**
     * The xmiid index uses the xmiid argument, while the relation key is built from the record's
     * own source xmiid, target xmiid and role name; a lookup by relation key therefore goes by the
     * record's source xmiid, not by the argument.
     */
    public void addExternalAssociationForSourceXmiid( final String xmiid,
        final ReplaceOpenAssociationInformation association )
    {
        _externalAssociationsByXmiid.put( xmiid, association );
        final RelationKey key = new RelationKey( association._sourceXmiid,
            association._targetXmiid,
            association._targetRoleName );
        _externalAssociationsByRelationKey.put( key, association );
    }

    public Collection<ReplaceOpenAssociationInformation> getOpenInternalAssociationsForSourceXmiid( final String xmiid )
    {
        return _internalAssociationsByXmiid.get( xmiid );
    }

    /**
     * Returns the external record for the exact triple, or null when none was stored; a null part
     * matches only a null part, as in RelationKey.equals.
     */
    public ReplaceOpenAssociationInformation getExternalAssociation( final String sourceXmiid,
        final String targetXmiid,
        final String targetRelationName )
    {
        return _externalAssociationsByRelationKey.get( new RelationKey( sourceXmiid, targetXmiid, targetRelationName ) );
    }

    public ReplaceOpenAssociationInformation getInternalAssociation( final String sourceXmiid,
        final String targetXmiid,
        final String targetRelationName )
    {
        return _internalAssociationsByRelationKey.get( new RelationKey( sourceXmiid, targetXmiid, targetRelationName ) );
    }

    /**
     * Value key over the three identifying strings. equals compares each field null-safely and
     * hashCode hashes the same three fields, so equal keys hash alike and a key built fresh for a
     * lookup finds the stored record.
     */
    private static class RelationKey
    {

        private final String _targetRelationName;

        private final String _targetXmiid;

        private final String _sourceXmiid;

        public RelationKey( final String sourceXmiid, final String targetXmiid, final String targetRelationName )
        {
            _targetRelationName = targetRelationName;
            _targetXmiid = targetXmiid;
            _sourceXmiid = sourceXmiid;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( _sourceXmiid, _targetXmiid, _targetRelationName );
        }

        @Override
        public boolean equals( final Object other )
        {
            if ( other == this )
            {
                return true;
            }
            if ( other == null || getClass() != other.getClass() )
            {
                return false;
            }
            final RelationKey otherPair = (RelationKey)other;
            // A field matches when both values are equal non-null strings or both are null; ("a",
            // null, "r") equals another ("a", null, "r") but not ("a", "b", "r").
            final boolean sourceXmiidMatch = _sourceXmiid != null && _sourceXmiid.equals( otherPair._sourceXmiid )
                || _sourceXmiid == null && otherPair._sourceXmiid == null;
            final boolean targetXmiidMatch = _targetXmiid != null && _targetXmiid.equals( otherPair._targetXmiid )
                || _targetXmiid == null && otherPair._targetXmiid == null;
            final boolean targetRelatioNameMatch = _targetRelationName != null
                && _targetRelationName.equals( otherPair._targetRelationName )
                || _targetRelationName == null && otherPair._targetRelationName == null;
            if ( sourceXmiidMatch && targetXmiidMatch && targetRelatioNameMatch )
                return true;
            return false;
        }

        @Override
        public String toString()
        {
            return _sourceXmiid + " - " + _targetXmiid + " - " + _targetRelationName;
        }

    }
}
