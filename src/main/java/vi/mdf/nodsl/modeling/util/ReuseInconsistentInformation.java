/*
 * Collects inconsistencies found while checking reusing artifacts against their reference
 * artifacts, and renders them as text. Each add method builds an InconsistentInformation record
 * and files it in a multi-value set map under the UUID of the artifact the record treats as the
 * reuse to check. The ignoreInnerAssociationsError flag makes the two inner-relation adders log a
 * warning instead of storing anything. Each record keeps its reference as an
 * UnavailableArtifactProxy, which copies only identifying data and an optional model sequence
 * number. print turns a record into one line per type; logInconsistencies and
 * getInconsistencyString join those lines.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.log.Log;
import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.streams.Streams;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

import vi.annotations.nodsl.base.DTO;
import vi.annotations.nodsl.base.WebDTO;

public class ReuseInconsistentInformation
{

    @DTO
    @WebDTO
    public static enum InconsistencyType
    {
         /**
          * print has a branch for each of these constants, so a new constant also needs a branch
          * there; otherwise its records print as null.
          */
         VERSION_ATTRIBUTE
        , COMPOSITE
        , TYPE_OF
        , INNER
        , INNER_REUSE_UNIT
        , TYPE
        , ASSET_CORE
        , LRS_CONFLICT
        , CI_STATUS_CONFLICT
    }

    /**
     * Mapping from the UUID of the reusing artifact to its corresponding {@link InconsistentInformation}
     */
    @SerializedName("inconsistencies")
    private MultiValueSetMap<String, InconsistentInformation>  _inconsistencies                 = new MultiValueSetMap<String, ReuseInconsistentInformation.InconsistentInformation>();

    /**
     * When true, inner-relation findings are only logged as warnings and never stored, so they
     * count neither in getInconsistencyCount nor in isEmpty.
     */
    @SerializedName("ignoreInnerAssociationsError")
    private boolean                                            _ignoreInnerAssociationsError    = false;

    /**
     * Leaves the ignore flag false, so inner-relation findings are stored like all others.
     */
    public ReuseInconsistentInformation()
    {
    }

    public ReuseInconsistentInformation(final boolean ignoreInnerAssociationsError)
    {
        _ignoreInnerAssociationsError = ignoreInnerAssociationsError;
    }

    public MultiValueSetMap<String, InconsistentInformation> getInconsistencies()
    {
        return _inconsistencies;
    }

    public int getInconsistencyCount()
    {
        // Counts records, not keys: two records under one UUID plus one under another give 3,
        // while the key set holds 2.
        return this._inconsistencies.values().stream().mapToInt(Set::size).sum();
    }

    public void logInconsistencies()
    {
        final List<String> inconsistencies = getInconsistenciesAsString();
        for (final String inconsistency : inconsistencies)
        {
            // Each record is logged at error level as its own message.
            Log.errorMessage(inconsistency);
        }
    }

    private List<String> getInconsistenciesAsString()
    {
        final List<String> inconsistencies = new ArrayList<>();
        // The order of the lines follows the iteration order of the map's entries and of each
        // value set; no sorting is applied.
        final Set<Map.Entry<String, Set<InconsistentInformation>>> entrySet = this._inconsistencies.entrySet();
        for (final Map.Entry<String, Set<InconsistentInformation>> entry : entrySet)
        {
            final Set<InconsistentInformation> value = entry.getValue();
            for (final InconsistentInformation inconsistenceInformation : value)
            {
                // A record whose type matches no branch of print contributes a null element here.
                inconsistencies.add(inconsistenceInformation.print());
            }
        }
        return inconsistencies;
    }

    public String getInconsistencyString()
    {
        // Yields an empty string when nothing was recorded, and one record per line otherwise.
        return String.join(System.lineSeparator(), getInconsistenciesAsString());
    }

    private void addInconsistentInformation(final InconsistencyType a_inconsistencyType,
            final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final String a_roleName,
            final Object a_newValue,
            final Object a_referenceValue,
            final Long modelSequenceNumberOfReference)
    {
        // The key is the UUID of a_reuseToCheck, so it must be non-null. InconsistentInformation
        // does not override equals, so each call adds a distinct element even when its arguments
        // repeat an earlier call.
        _inconsistencies.put(a_reuseToCheck.getUUID(), new InconsistentInformation(a_inconsistencyType,
                a_reuseToCheck,
                a_reference,
                a_roleName,
                a_newValue,
                a_referenceValue,
                modelSequenceNumberOfReference));
    }

    public void addInconsistentTypeInformation(final MDFObject a_reuseToCheck,
            final MDFObject a_refArtifact,
            final Long modelSequenceNumberOfReference)
    {
        // TYPE records carry no role name or values; print for TYPE reads only the reuse
        // artifact's UUID, XMI id and qualified type.
        addInconsistentInformation(InconsistencyType.TYPE, a_reuseToCheck, a_refArtifact, null, null, null,
                modelSequenceNumberOfReference);
    }

    public void addInconsistentLRSInformation(final Collection<MDFObject> a_reuseToCheck,
            final Long modelSequenceNumberOfReference)
    {
        // An empty collection records nothing; without this check, iterator().next() would throw.
        if (a_reuseToCheck.isEmpty())
        {
            return;
        }
        // The key is the UUID of whichever artifact the collection yields first. With exactly one
        // artifact, the record keeps that set but gets no reuse-to-check or reference.
        this._inconsistencies.put(a_reuseToCheck.iterator().next().getUUID(),
                new InconsistentInformation(InconsistencyType.LRS_CONFLICT,
                        a_reuseToCheck,
                        modelSequenceNumberOfReference));
    }

    public void addInconsistentAttributeInformation(final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final String a_attributeName,
            final Object a_value,
            final Object a_referenceValue,
            final Long modelSequenceNumberOfReference)
    {
        // The attribute name is stored as the role name. print shows the raw value and reference
        // value next to each other.
        addInconsistentInformation(InconsistencyType.VERSION_ATTRIBUTE, a_reuseToCheck, a_reference, a_attributeName,
                a_value, a_referenceValue, modelSequenceNumberOfReference);
    }

    public void addInconsistentRelationInformation(final InconsistencyType a_inconsistencyType,
            final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final String a_attributeName,
            final Object a_value,
            final Object a_referenceValue,
            final Long modelSequenceNumberOfReference)
    {
        // The caller picks the type. For the relation types, print shows the values as "uuid /
        // xmiid" only when they are MDFObjects, and as null otherwise.
        addInconsistentInformation(a_inconsistencyType, a_reuseToCheck, a_reference, a_attributeName, a_value,
                a_referenceValue, modelSequenceNumberOfReference);
    }

    public void addInconsistentRelationInformationInverted(final InconsistencyType a_inconsistencyType,
            final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final String a_attributeName,
            final MDFObject a_value,
            final MDFObject a_referenceValue,
            final Long modelSequenceNumberOfReference)
    {
        // The two artifacts swap roles: the record is keyed by a_reference's UUID, and
        // a_reuseToCheck becomes the proxied reference that receives the sequence number. The
        // values keep their positions.
        addInconsistentInformation(a_inconsistencyType, a_reference, a_reuseToCheck, a_attributeName, a_value,
                a_referenceValue, modelSequenceNumberOfReference);
    }

    public void addInconsistentInnerRelationInformation(final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final String a_attributeName,
            final MDFObject a_referenceValue,
            final Long modelSequenceNumberOfReference,
            final boolean reuseUnit)
    {
        // Both branches build the same record. Only the else branch stores it, so an ignored
        // finding is visible only in the log.
        if (this._ignoreInnerAssociationsError)
        {
            final InconsistentInformation inconsistentRelationInformation = new InconsistentInformation(
                    getInconsistencyType(reuseUnit),
                    a_reuseToCheck,
                    a_reference,
                    a_attributeName,
                    null,
                    a_referenceValue,
                    modelSequenceNumberOfReference);
            Log.warning(inconsistentRelationInformation.print());
        }
        else
        {
            addInconsistentInformation(getInconsistencyType(reuseUnit), a_reuseToCheck, a_reference, a_attributeName,
                    null, a_referenceValue, modelSequenceNumberOfReference);
        }
    }

    /**
     * Mirrors the inverted adder: a_reference becomes the reuse to check in both branches, a_value
     * is the new value and the reference value is null.
     */
    public void addInconsistentInnerRelationInformationInverted(final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final String a_attributeName,
            final MDFObject a_value,
            final Long a_modelSequenceNumber,
            final boolean reuseUnit)
    {
        if (this._ignoreInnerAssociationsError)
        {
            final InconsistentInformation inconsistentRelationInformation = new InconsistentInformation(
                    getInconsistencyType(reuseUnit),
                    a_reference,
                    a_reuseToCheck,
                    a_attributeName,
                    a_value,
                    null,
                    a_modelSequenceNumber);
            Log.warning(inconsistentRelationInformation.print());
        }
        else
        {
            // This goes through the inverted adder, which swaps the arguments back, so the stored
            // record matches the warning branch's record.
            addInconsistentRelationInformationInverted(getInconsistencyType(reuseUnit), a_reuseToCheck, a_reference,
                    a_attributeName, a_value, null, a_modelSequenceNumber);
        }
    }

    private static InconsistencyType getInconsistencyType(final boolean reuseUnit)
    {
        // INNER_REUSE_UNIT records are labelled "Inconsistent Asset Relation" by print; INNER
        // records use the reuse label.
        return reuseUnit ? InconsistencyType.INNER_REUSE_UNIT : InconsistencyType.INNER;
    }

    protected boolean isIgnoreInnerAssociationsError()
    {
        return _ignoreInnerAssociationsError;
    }

    protected void setIgnoreInnerAssociationsError(final boolean ignoreInnerAssociationsError)
    {
        _ignoreInnerAssociationsError = ignoreInnerAssociationsError;
    }

    protected void setInconsistencies(final MultiValueSetMap<String, InconsistentInformation> inconsistencies)
    {
        // Later adds go into the given map, and records already held are no longer reachable from
        // this instance.
        _inconsistencies = inconsistencies;
    }

    /**
     * Adds a {@link InconsistentInformation} for the {@link InconsistencyType#CI_STATUS_CONFLICT}
     */
    public void addInconsistentCheckInStatusInformation(final MDFObject a_reuseToCheck,
            final MDFObject a_reference,
            final Long modelSequenceNumberOfReference)
    {
        // print for this type reads the reference proxy's UUID and XMI id, so a_reference is
        // expected to be non-null.
        addInconsistentInformation(InconsistencyType.CI_STATUS_CONFLICT, a_reuseToCheck, a_reference, null, null, null,
                modelSequenceNumberOfReference);
    }

    /**
     * One finding. The reference is held as an UnavailableArtifactProxy snapshot rather than the
     * MDFObject, while the reuse to check and the values keep the live objects.
     */
    @DTO
    @WebDTO
    public static class InconsistentInformation
    {

        /**
         * Chosen by getInconsistentRelationLabel for every relation type except INNER_REUSE_UNIT.
         */
        private static final String             INCONSISTENT_REUSE_RELATION = "Inconsistent Reuse Relation";

        public static final String              INCONSISTENT_ASSET_RELATION = "Inconsistent Asset Relation";

        protected InconsistencyType             _inconsistencyType;

        protected MDFObject                     _reuseToCheck;

        /**
         * Also carries the model sequence number, which marks the reference as historic.
         */
        protected UnavailableArtifactProxy      _reference;

        protected String                        _roleName;

        protected Object                        _newValue;

        protected Object                        _referenceValue;

        /**
         * Filled only by the collection constructor or setReferences; print reads it only for
         * LRS_CONFLICT.
         */
        protected Set<MDFObject>                _references;

        /**
         * Stores the JSON representation of an inconsistent information.
         */
        protected String                        _jsonRepresentation;

        public InconsistentInformation()
        {
        }

        public InconsistentInformation(final InconsistencyType inconsistencyType,
                final MDFObject reuseToCheck,
                final MDFObject reference,
                final String roleName,
                final Object newValue,
                final Object referenceValue,
                final Long modelSequenceNumber)
        {
            this._inconsistencyType = inconsistencyType;
            this._reuseToCheck = reuseToCheck;
            this._roleName = roleName;
            this._newValue = newValue;
            this._referenceValue = referenceValue;
            // A null reference leaves the proxy null, which is why the sequence number is set only
            // when a reference exists.
            setReferenceFromMDFObject(reference);
            if (reference != null)
            {
                // A null modelSequenceNumber leaves the proxy non-historic, so its
                // getSequenceNumber returns -1.
                getReference().setSequenceNumber(modelSequenceNumber);
            }
        }

        public InconsistentInformation(final InconsistencyType inconsistencyType,
                final Collection<MDFObject> reused,
                final Long modelSequenceNumber)
        {
            this._inconsistencyType = inconsistencyType;
            // Copying into a HashSet drops elements equal under MDFObject's equals and loses the
            // caller's order.
            this._references = new HashSet<>(reused);
            // The first two elements in the caller's iteration order become the reuse to check and
            // the reference. Any further elements appear only in _references.
            if (reused.size() >= 2)
            {
                final Iterator<MDFObject> iterator = reused.iterator();
                this._reuseToCheck = iterator.next();
                setReferenceFromMDFObject(iterator.next());
                getReference().setSequenceNumber(modelSequenceNumber);
            }
        }

        public String print()
        {
            // For this type the values are appended as given, so a null or a collection shows as
            // its string form.
            if (this._inconsistencyType == InconsistencyType.VERSION_ATTRIBUTE)
            {
                return new StringBuilder("Inconsistent Reuse Attribute: ").append(_reuseToCheck.getUUID()).append(" / ")
                        .append(_reuseToCheck.getXMIID()).append(":").append(_reuseToCheck.mdfGetQualifiedType())
                        .append(" - Attribute: ").append(_roleName).append(" - Value: ").append(_newValue)
                        .append(" - ReferenceValue: ").append(_referenceValue).toString();
            }
            else if (this._inconsistencyType == InconsistencyType.COMPOSITE
                    || this._inconsistencyType == InconsistencyType.TYPE_OF
                    || this._inconsistencyType == InconsistencyType.INNER
                    || this._inconsistencyType == InconsistencyType.INNER_REUSE_UNIT
                    || this._inconsistencyType == InconsistencyType.ASSET_CORE)
            {
                // A non-MDFObject value, such as a collection, shows as null. An MDFObject with
                // UUID U1 and XMI id X1 shows as "U1 / X1".
                final String target = _newValue instanceof MDFObject ?
                        new StringBuilder(String.valueOf(((MDFObject) _newValue).getUUID())).append(" / ")
                                .append(((MDFObject) _newValue).getXMIID()).toString()
                        : null;
                final String refTarget = _referenceValue instanceof MDFObject
                        ? new StringBuilder(String.valueOf(((MDFObject) _referenceValue).getUUID())).append(" / ")
                                .append(((MDFObject) _referenceValue).getXMIID()).toString()
                        : null;
                return new StringBuilder(getInconsistentRelationLabel()).append(": ").append(_reuseToCheck.getUUID())
                        .append("/ ").append(_reuseToCheck.getXMIID()).append(":")
                        .append(_reuseToCheck.mdfGetQualifiedType())
                        .append(" - Relation: ").append(_roleName).append(" - Target: ").append(target)
                        .append(" - ReferenceTarget: ").append(refTarget).toString();
            }
            else if (this._inconsistencyType == InconsistencyType.TYPE)
            {
                return new StringBuilder("Inconsistent Reuse Type: ").append(_reuseToCheck.getUUID()).append(" / ")
                        .append(_reuseToCheck.getXMIID()).append(":").append(_reuseToCheck.mdfGetQualifiedType())
                        .toString();
            }
            else if (this._inconsistencyType == InconsistencyType.LRS_CONFLICT)
            {
                // Reads the local reuse sequence from the container of the reuse to check, then
                // lists the UUIDs of all artifacts in _references, joined by ", " in set order.
                return new StringBuilder("Same LRS for reuse in same context. The LRS \"")
                        .append(_reuseToCheck.mdfGetMDFContainer().mdfGetLocalReuseSequence())
                        .append("\" is used by following artifacts: ")
                        .append(this._references.stream().map(RefObject::getUUID)
                                .collect(Collectors.joining(", ")))
                        .toString();
            }
            else if (this._inconsistencyType == InconsistencyType.CI_STATUS_CONFLICT)
            {
                return new StringBuilder("Inconsistent status of checked in flags: ").append(_reuseToCheck.getUUID())
                        .append(" / ").append(_reuseToCheck.getXMIID()).append(" and ")
                        .append(_reference.getUuid()).append(" / ").append(_reference.getXmiid()).toString();
            }
            // Reached only when the type is null, because every constant has a branch above.
            return null;
        }

        private String getInconsistentRelationLabel()
        {
            return this._inconsistencyType == InconsistencyType.INNER_REUSE_UNIT ? INCONSISTENT_ASSET_RELATION
                    : INCONSISTENT_REUSE_RELATION;
        }

        protected InconsistencyType getInconsistencyType()
        {
            return this._inconsistencyType;
        }

        protected void setInconsistencyType(final InconsistencyType inconsistencyType)
        {
            this._inconsistencyType = inconsistencyType;
        }

        protected void setReuseToCheck(final MDFObject reuseToCheck)
        {
            this._reuseToCheck = reuseToCheck;
        }

        protected void setReference(final UnavailableArtifactProxy reference)
        {
            this._reference = reference;
        }

        protected void setReferenceFromMDFObject(final MDFObject reference)
        {
            // Converts null to null; otherwise it snapshots the object's UUID, XMI id, visibility
            // and, if readable, its name.
            setReference(reference == null ? null : new UnavailableArtifactProxy(reference));
        }

        protected void setRoleName(final String roleName)
        {
            this._roleName = roleName;
        }

        protected void setNewValue(final Object newValue)
        {
            this._newValue = newValue;
        }

        public void setReferenceValue(final Object referenceValue)
        {
            this._referenceValue = referenceValue;
        }

        protected void setReferences(final Set<MDFObject> references)
        {
            this._references = references;
        }

        public InconsistencyType getType()
        {
            return this._inconsistencyType;
        }

        public MDFObject getReuseToCheck()
        {
            return this._reuseToCheck;
        }

        public UnavailableArtifactProxy getReference()
        {
            return this._reference;
        }

        public String getRoleName()
        {
            return this._roleName;
        }

        public Object getNewValue()
        {
            return this._newValue;
        }

        public Collection<MDFObject> getNewValueArtifacts()
        {
            // Returns the MDFObjects inside the new value, so callers need not test its runtime
            // type.
            return getValueAsArtifacts(this._newValue);
        }

        public Object getReferenceValue()
        {
            return this._referenceValue;
        }

        public Collection<MDFObject> getReferenceValueArtifacts()
        {
            return getValueAsArtifacts(this._referenceValue);
        }

        public Set<MDFObject> getReferences()
        {
            return this._references;
        }

        public String getJsonRepresentation()
        {
            return _jsonRepresentation;
        }

        public void setJsonRepresentation(final String jsonRepresentation)
        {
            this._jsonRepresentation = jsonRepresentation;
        }

        /**
         * A single MDFObject gives a one-element list; a collection such as [a, "x", b], with a
         * and b MDFObjects, gives [a, b]; null or any other value gives an empty list.
         */
        private Collection<MDFObject> getValueAsArtifacts(final Object value)
        {
            if (value instanceof MDFObject)
            {
                return Collections.singletonList((MDFObject) value);
            }
            else if (value instanceof Collection)
            {
                // The unchecked cast holds because filterCast keeps only elements of
                // MDFObject.class.
                return (Collection<MDFObject>) Streams
                        .filterCast((Collection<?>) value, MDFObject.class)
                        .collect(Collectors.toList());
            }
            else
            {
                return Collections.emptyList();
            }
        }

    }

    public boolean isEmpty()
    {
        // Decides emptiness by keys, not by counting records as getInconsistencyCount does.
        return getInconsistencies().keySet().isEmpty();
    }

    /**
     * Represents a proxy for an artifact that only keeps its identifying data.
     */
    @DTO
    @WebDTO
    public static class UnavailableArtifactProxy
    {

        @SerializedName("uuid")
        private String _uuid;

        /**
         * Some artifacts carry no UUID; the xmiid-only constructor leaves the UUID null.
         */
        @SerializedName("xmiid")
        private String _xmiid;

        @SerializedName("label")
        private String _label;

        @SerializedName("sequenceNumber")
        private Long   _sequenceNumber;

        /**
         * Reflects read access when the proxy was built from an MDFObject; the label is filled
         * only when this is true.
         */
        @SerializedName("isVisible")
        private boolean _isVisible;

        public UnavailableArtifactProxy()
        {
        }

        /**
         * Leaves the UUID and label null, visibility false and the sequence number unset, so the
         * proxy is not historic.
         */
        public UnavailableArtifactProxy(final String xmiid)
        {
            setXmiid(xmiid);
        }

        public UnavailableArtifactProxy(final MDFObject mdfObject)
        {
            setUuid(mdfObject.getUUID());
            setXmiid(mdfObject.getXMIID());
            // Visibility is fixed when the proxy is built. A later change in access does not
            // update it.
            setVisible(mdfObject.hasReadAccess());
            if(_isVisible)
            {
                // Unreadable artifacts keep their identity but no name, so the label stays null.
                setLabel(mdfObject.mdfGetName());
            }
        }

        public String getUuid()
        {
            return _uuid;
        }

        public void setUuid(final String uuid)
        {
            this._uuid = uuid;
        }

        public String getXmiid()
        {
            return _xmiid;
        }

        public void setXmiid(final String xmiid)
        {
            this._xmiid = xmiid;
        }

        public String getLabel()
        {
            return _label;
        }

        public void setLabel(final String label)
        {
            this._label = label;
        }

        public long getSequenceNumber()
        {
            // Unboxes the stored number when present: a stored 42 returns 42, and no number
            // returns -1. The isHistoric check keeps a null from being unboxed.
            return isHistoric() ? _sequenceNumber : -1L;
        }

        public void setSequenceNumber(final Long sequenceNumber)
        {
            this._sequenceNumber = sequenceNumber;
        }

        public boolean isHistoric()
        {
            // A proxy is historic exactly when a sequence number was set, whatever its value.
            if (_sequenceNumber != null)
            {
                return true;
            }
            return false;
        }

        public boolean isVisible()
        {
            return _isVisible;
        }

        public void setVisible(final boolean isVisible)
        {
            this._isVisible = isVisible;
        }

    }

}
