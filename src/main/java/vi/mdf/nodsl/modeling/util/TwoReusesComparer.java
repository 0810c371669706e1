package vi.mdf.nodsl.modeling.util;

import aquintos.utilities.collections.MultiValueMap;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.jmi.model.AttributeKindEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistencyType;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistentInformation;

/**
 * Überprüft zwei Reuses, die eigentlich identische View Objekte sein sollten und deckt Inkosistenzen auf.
 * 
 */
public class TwoReusesComparer {

  public enum CompareAttributeKind {
    /**
     * Vergleiche alle Attribute, eben wie es bei den Standardattributen gemacht wird.
     */
    ALL_ATTRIBUTES,
    /**
     * Vergleicht alle Attribute außer die nicht finalisierte Versionsattribute.
     */
    IGNORE_NON_FINALIZABLE_VERSION_ATTRIBUTES,
  }


  private MDFObject _reuse1;
  private MDFObject _reuse2;
  private MDFObject _rootReuse1;
  private MDFObject _rootReuse2;
  private boolean _compareAttributes = true;
  private CompareAttributeKind _compareAttributesKind = CompareAttributeKind.ALL_ATTRIBUTES;
  private final IStructuredTypeOfCheckerFacade _structuredTypeOfCheckerFacade;

  /** Modellabhängige Sequence-Nummer. */
  private Long _modelSequenceNumberReuse2 = null;

  /**
   * Erzeugt einen Vergleicher für die übergebenen Reuses.
   * 
   * @param reuse1
   *          Erster Reuse
   * @param reuse2
   *          Zweiter Reuse
   * @param rootReuse1
   *          Root-Reuse des ersten Reuses
   * @param rootReuse2
   *          Root-Reuse des zweiten Reuses
   */
  public TwoReusesComparer(MDFObject reuse1, MDFObject reuse2, MDFObject rootReuse1, MDFObject rootReuse2) {
    this(reuse1, reuse2, rootReuse1, rootReuse2, null, null);
  }

  /**
   * Erzeugt einen Vergleicher für die übergebenen Reuses.
   * 
   * @param reuse1
   *          Erster Reuse
   * @param reuse2
   *          Zweiter Reuse
   * @param rootReuse1
   *          Root-Reuse des ersten Reuses
   * @param rootReuse2
   *          Root-Reuse des zweiten Reuses
   * @param structuredTypeOfCheckerFacade
   *          Facade um typeOf-KlammerreuseUnits zu erkennen
   * @param modelSequenceNumberReuse2
   *          Modellabhängige Sequence-Nummer.
   */
  public TwoReusesComparer(MDFObject reuse1, MDFObject reuse2, MDFObject rootReuse1, MDFObject rootReuse2, IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade,
      Long modelSequenceNumberReuse2) {
    super();
    _reuse1 = reuse1;
    _reuse2 = reuse2;
    _rootReuse1 = rootReuse1;
    _rootReuse2 = rootReuse2;
    _structuredTypeOfCheckerFacade = structuredTypeOfCheckerFacade;
    _modelSequenceNumberReuse2 = modelSequenceNumberReuse2;
  }

  /**
   * Überprüft Reuse 1 und 2 auf mögliche Inkonsistenzen und fügt die gefundenen Inkonsistenzen dem {@link ReuseInconsistentInformation} zu.
   * 
   * @param info
   *          Der Informationscontainer, in den die Inkonsistenzen hinzugefügt werden
   */
  public void compareReuses(ReuseInconsistentInformation info) {
    compareReuses(info, null);
  }

  /**
   * Überprüft Reuse 1 und 2 auf mögliche Inkonsistenzen und fügt die gefundenen Inkonsistenzen dem {@link ReuseInconsistentInformation} zu.<br>
   * Zusätzlich wird dem übergebenen {@link IReuseSyncCheckerAdditionalLogic} die Möglichkeit gegeben, die Inkonsistenzen anzupassen.
   * 
   * @param info
   *          Der Informationscontainer, in den die Inkonsistenzen hinzugefügt werden
   * @param additionalLogic
   *          Die zusätzliche Logik, die die Inkonsistenzen anpassen kann. Kann null sein, wenn keine zusätzliche Logik verwendet werden soll.
   */
  public void compareReuses(ReuseInconsistentInformation info, IReuseSyncCheckerAdditionalLogic additionalLogic) {
    // If any of the four objects is removed, nothing at all is reported.
    if (areReusesRemoved()) {
      return;
    }

    // Attribute vergleichen
    if (_compareAttributes) {
      compareVersionAttributes(info);
    }

    // Check-In Status muss identisch sein
    compareCheckInStates(info, additionalLogic);

    compareAssetStructure(info, additionalLogic);

    /*
     * Hier muss zuerst gefiltert werden, ob die relation schon gefiltert wurde. Selbe Reuses, selber Relationsname kommen sonst doppelt
     */
    final Set<String> alreadyCheckedTypeOfRelations = new HashSet<String>();

    // -- Relationen müssen ebenfalls referentiellen Integrität gegeben sein
    // z.B. die Kardinalität muss erfüllt werden
    RelationReuseSyncChecker relationCheckerDirection1 =
      RelationReuseSyncChecker.build(_reuse1, _reuse2, _rootReuse1, _rootReuse2, info, false, _modelSequenceNumberReuse2, alreadyCheckedTypeOfRelations);
    relationCheckerDirection1.setAdditionalLogic(additionalLogic);
    relationCheckerDirection1.compareInnerRelations();

    // -- Relation typeOf Items programmlogisch zusammenführen
    Set<InconsistentInformation> inconsistencies = info.getInconsistencies().get(_reuse1.getUUID());
    // Snapshot of the TYPE_OF entries from the first direction, taken before the second direction
    // runs. The merge treats everything outside this snapshot as a second-direction entry.
    Set<InconsistentInformation> typeOfInconsistencies =
      inconsistencies.stream().filter((i) -> i.getType() == InconsistencyType.TYPE_OF).collect(Collectors.toSet());

    RelationReuseSyncChecker relationCheckerDirection2 =
      RelationReuseSyncChecker.build(_reuse2, _reuse1, _rootReuse2, _rootReuse1, info, true, _modelSequenceNumberReuse2, alreadyCheckedTypeOfRelations);
    relationCheckerDirection2.setAdditionalLogic(additionalLogic);
    relationCheckerDirection2.compareInnerRelations();

    // This runs after both directions so that TYPE_OF entries added by the second direction can be
    // folded into the ones captured from the first. Only entries that land in the same set object
    // as "inconsistencies" are seen here.
    mergeTypeOfInconsistencies(inconsistencies, typeOfInconsistencies);

    compareCompositeChildren(info);
  }

  /**
   * Each TYPE_OF entry outside the snapshot that matches a snapshot entry (same reuseToCheck
   * instance, same reference UUID, same role name) hands its new value to that entry as reference
   * value and is dropped. Snapshot entries are never removed.
   */
  private void mergeTypeOfInconsistencies(Set<InconsistentInformation> allInfos, Set<InconsistentInformation> collectedTypeOfInfos) {
    Iterator<InconsistentInformation> iterator = allInfos.iterator();
    while (iterator.hasNext()) {
      InconsistentInformation inconsistentInformation = iterator.next();
      if (inconsistentInformation.getType() == InconsistencyType.TYPE_OF) {
        if (!collectedTypeOfInfos.contains(inconsistentInformation)) {
          for (InconsistentInformation infoToPossiblyMerge : collectedTypeOfInfos) {
            if (inconsistentInformation.getReuseToCheck() == infoToPossiblyMerge.getReuseToCheck()
            		&& inconsistentInformation.getReference().getUuid().equals(infoToPossiblyMerge.getReference().getUuid())
            		&& inconsistentInformation.getRoleName().equals(infoToPossiblyMerge.getRoleName())) {
            	infoToPossiblyMerge.setReferenceValue(inconsistentInformation.getNewValue());
            	// Removal goes through the iterator so the set can shrink while it is being
            	// walked.
            	iterator.remove();
            }
          }
        }
      }
    }
  }

  private boolean areReusesRemoved() {
    return _reuse1.mdfIsRemoved() || _reuse2.mdfIsRemoved() || _rootReuse1.mdfIsRemoved() || _rootReuse2.mdfIsRemoved();
  }

  /**
   * Compare the check-in status of two reuses.
   * 
   * @param info
   *          Information container
   */
  private void compareCheckInStates(ReuseInconsistentInformation info, IReuseSyncCheckerAdditionalLogic additionalLogic) {
    // Reported only when exactly one side is checked out. Additional logic may allow the
    // difference.
    if (_reuse1.isCheckedout() ^ _reuse2.isCheckedout()
        && (additionalLogic == null || !additionalLogic.allowDifferentCheckInStates(_reuse1, _reuse2))) {
      info.addInconsistentCheckInStatusInformation(_reuse1, _reuse2, _modelSequenceNumberReuse2);
    }
  }

  /**
   * Compare the attributes between two reuses.
   * 
   * @param info
   *          Information container
   * @return <code>true</code>: The version attributes have the same values.<br/>
   *         <code>false</code>: At least one attribute has a different value
   */
  private boolean compareVersionAttributes(ReuseInconsistentInformation info) {
    Predicate<MDFAttributeInfo> attributeFilter = getAttributeFilter();
    Map<MDFAttributeInfo, Object> attributes2 = ((InternalMDFObject) _reuse2).mdfGetAttributes(attributeFilter);
    // Stops at the first differing attribute, so each call reports at most one attribute
    // inconsistency. Attributes present only in reuse 2 are not looked at. A missing value2 is
    // null and equals a null value1.
    for (Map.Entry<MDFAttributeInfo, Object> attribute1 : ((InternalMDFObject) _reuse1).mdfGetAttributes(attributeFilter).entrySet()) {
      MDFAttributeInfo attributeInfo = attribute1.getKey();
      Object value1 = attribute1.getValue();
      Object value2 = attributes2.get(attributeInfo);
      if (!Objects.equals(value1, value2)) {
        info.addInconsistentAttributeInformation(_reuse1, _reuse2, attributeInfo.getName(), value1, value2, _modelSequenceNumberReuse2);
        // The result is not used by compareReuses.
        return false;
      }
    }
    return true;
  }

  /**
   * Returns filter to use for compare attributes.
   * 
   * @return Filter to use for compare attributes.
   */
  private Predicate<MDFAttributeInfo> getAttributeFilter() {
    if (_compareAttributesKind == CompareAttributeKind.ALL_ATTRIBUTES) {
      return DEFAULT_ATTRIBUTE_FILTER;
    } else if (_compareAttributesKind == CompareAttributeKind.IGNORE_NON_FINALIZABLE_VERSION_ATTRIBUTES) {
      return IGNORE_NON_FINALIZABLE_ATTRIBUTE_FILTER;
    } else {
      // A null kind also ends here and uses the default filter.
      return DEFAULT_ATTRIBUTE_FILTER;
    }
  }

  /**
   * Compare the composite children of the wrapped reuses.
   * 
   * @param info
   *          Information container
   */
  private void compareCompositeChildren(ReuseInconsistentInformation info) {
    Map<MDFRelationInfo, Iterable<MDFObject>> references1 = new HashMap<>();
    for (MDFReference reference : _reuse1.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET, false)) {
      references1.put(reference.getRelationInfo(), reference);
    }
    Map<MDFRelationInfo, Iterable<MDFObject>> references2 = new HashMap<>();
    for (MDFReference reference : _reuse2.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET, false)) {
      references2.put(reference.getRelationInfo(), reference);
    }

    // Only composite relations without the CONTEXT_SENSITIVE tag are compared. They are taken from
    // reuse 1's class. A relation with no reference on one side compares as an empty list.
    for (MDFRelationInfo relation : _reuse1.mdfGetClass().mdfGetRelationInfos()) {
      if (relation.isToSourceIsComposite() && !relation.getAssociationEndTags().contains(MDFTag.CONTEXT_SENSITIVE)) {
        Iterable<MDFObject> reference1 = references1.getOrDefault(relation, Collections.emptyList());
        Iterable<MDFObject> reference2 = references2.getOrDefault(relation, Collections.emptyList());

        compareCompositeReferences(relation, reference1, reference2, info);
      }
    }
  }

  /**
   * Compares all composite objects of one type. We assume composition to always be bidirectional.
   * 
   * @param relation
   *          Type of the composite children.
   * @param reference1
   *          All composite children of type {@code relation} from {@link #_reuse1}.
   * @param reference2
   *          All composite children of type {@code relation} from {@link #_reuse2}.
   * @param info
   *          Container for all found inconsistencies.
   */
  private void compareCompositeReferences(MDFRelationInfo relation, Iterable<MDFObject> reference1, Iterable<MDFObject> reference2,
      ReuseInconsistentInformation info) {
    Map<String, RelationTargetInfo> firstReuseContextlessUuids = new HashMap<>();

    // Order relevance is taken from reuse 1 only. If reuse 1 has no reference for this relation,
    // the empty list is not an MDFReference and order is ignored.
    boolean orderRelevant = ((reference1 instanceof MDFReference) && ((MDFReference) reference1).getRelationInfo().isToTargetOrderRelevant());
    int targetIndex = 0;
    for (MDFObject target : reference1) {
      // Children are matched by contextless ID, so the same child under two contexts counts as
      // equal. If two children share a contextless ID, the later one overwrites the earlier and
      // only its index is kept.
      firstReuseContextlessUuids.put(ComposedUUIDParser.extractContextlessID(target.getUUID()), new RelationTargetInfo(target, targetIndex));
      targetIndex++;
    }

    targetIndex = 0;
    for (MDFObject target : reference2) {
      RelationTargetInfo otherTarget = firstReuseContextlessUuids.remove(ComposedUUIDParser.extractContextlessID(target.getUUID()));
      // A match at the wrong index is reported like a missing child. Example: ordered [A, B]
      // against [B, A] reports both A and B from reuse 2, and nothing from reuse 1, because both
      // entries were already removed.
      if (otherTarget == null || (orderRelevant && (otherTarget.getIndex() != targetIndex))) {
        // In Reuse 2 ist eine Relation vorhanden, die in Reuse 1 nicht besteht
        info.addInconsistentRelationInformation(InconsistencyType.COMPOSITE, _reuse1, _reuse2, relation.getName(), target, null, _modelSequenceNumberReuse2);
      }
      targetIndex++;
    }

    // Whatever was not matched exists only in reuse 1. It is reported with the reuses swapped and
    // the opposite role name.
    for (RelationTargetInfo additionalElementIn1 : firstReuseContextlessUuids.values()) {
      // In Reuse 1 ist eine Relation vorhanden, die in Reuse 2 nicht besteht
      info.addInconsistentRelationInformation(InconsistencyType.COMPOSITE, _reuse2, _reuse1, relation.getOppositeRoleName(), additionalElementIn1.getTarget(), null,
          _modelSequenceNumberReuse2);
    }
  }

  /**
   * @param compareAttributes
   *          the compareAttributes to set
   */
  public void setCompareAttributes(boolean compareAttributes) {
    _compareAttributes = compareAttributes;
  }

  /**
   * Sets the CompareAttributesKind.
   * 
   * @param compareAttributesKind
   *          CompareAttributesKind.
   */
  public void setCompareAttributesKind(CompareAttributeKind compareAttributesKind) {
    _compareAttributesKind = compareAttributesKind;
  }

  private void compareAssetStructure(ReuseInconsistentInformation info, IReuseSyncCheckerAdditionalLogic additionalLogic) {
    // The asset check needs both reuses to be reuse units and a facade. The four-argument
    // constructor passes a null facade, so it never runs there.
    if (!(_reuse1 instanceof MDFReuseUnit) || !(_reuse2 instanceof MDFReuseUnit) || _structuredTypeOfCheckerFacade == null) {
      return;
    }

    Collection<MDFObject> coreArtefacts1 = ((MDFReuseUnit) _reuse1).mdfGetReuseUnitCore();
    Collection<MDFObject> coreArtefacts2 = ((MDFReuseUnit) _reuse2).mdfGetReuseUnitCore();
    // If the sizes differ, both collections are reported as one inconsistency and no per-artefact
    // check follows.
    if (coreArtefacts1.size() != coreArtefacts2.size()) {
      info.addInconsistentRelationInformation(InconsistencyType.ASSET_CORE, _reuse1, _reuse2, CORE_ARTEFACTS_RELATION, coreArtefacts1, coreArtefacts2,
          _modelSequenceNumberReuse2);
      return;
    }

    MultiValueMap<String, MDFObject> versionIDs = new MultiValueMap<>();
    MultiValueMap<String, MDFObject> types = new MultiValueMap<>();

    fillVersionIdAndTypeInstanceSets(versionIDs, types, coreArtefacts2);
    // Only reuse 1's artefacts are checked against reuse 2. An artefact with an unknown version ID
    // is accepted when a reuse of its type is among reuse 2's types. When its type is null, it is
    // never reported.
    for (MDFObject coreArtefact : coreArtefacts1) {
      if (!versionIDs.containsKey(coreArtefact.mdfGetVersionID())) {
        MDFObject type = _structuredTypeOfCheckerFacade.getType(coreArtefact, true);
        // The short-circuit ensures hasInconsistencyInTypeArtifact only runs when the type's
        // version ID is present in "types".
        if (type != null && (!types.containsKey(type.mdfGetVersionID()) || hasInconsistencyInTypeArtifact(additionalLogic, type, types))) {
          info.addInconsistentRelationInformation(InconsistencyType.ASSET_CORE, _reuse1, _reuse2, CORE_ARTEFACTS_RELATION, coreArtefact, null,
              _modelSequenceNumberReuse2);
        }
      } else if (hasInconsistencyInCoreArtifact(additionalLogic, coreArtefact, versionIDs)) {
        info.addInconsistentRelationInformation(InconsistencyType.ASSET_CORE, _reuse1, _reuse2, CORE_ARTEFACTS_RELATION, coreArtefact, null,
            _modelSequenceNumberReuse2);
      }
    }
  }

  private void fillVersionIdAndTypeInstanceSets(MultiValueMap<String, MDFObject> versionIDs, MultiValueMap<String, MDFObject> types, Collection<MDFObject> extractOfReuseUnit) {
    for (MDFObject coreArtefact : extractOfReuseUnit) {
      versionIDs.put(coreArtefact.mdfGetVersionID(), coreArtefact);
      MDFObject type = _structuredTypeOfCheckerFacade.getType(coreArtefact, true);
      // Types whose class the facade lists as lacking a completely defined structure add no type
      // entries. Reuse 1 artefacts of such a type can then only match by version ID.
      if (type == null || isTypeWithoutCompletelyDefinedStructure(type)) {
        continue;
      }
      // Every reuse of the type is keyed by its own version ID, so any reuse of the same type in
      // reuse 1 finds a match.
      for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(type, true)) {
        types.put(reuse.mdfGetVersionID(), reuse);
      }
    }
  }

  private static boolean hasInconsistencyInCoreArtifact(IReuseSyncCheckerAdditionalLogic additionalLogic, MDFObject toCheck, MultiValueMap<String, MDFObject> versionIDsToObjects) {
    // Without additional logic a matching version ID is always consistent.
    if (additionalLogic == null) {
      return false;
    }
    // Forces an inconsistency if the logic objects to any reuse 2 artefact with the same version
    // ID.
    for (MDFObject companionCoreArtifact : (List<MDFObject>) versionIDsToObjects.get(toCheck.mdfGetVersionID())) {
      if (additionalLogic.forceInconsistentCoreArtifactRelation(toCheck, companionCoreArtifact)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasInconsistencyInTypeArtifact(IReuseSyncCheckerAdditionalLogic additionalLogic, MDFObject toCheck, MultiValueMap<String, MDFObject> types) {
    // Without additional logic a matching type is always consistent.
    if (additionalLogic == null) {
      return false;
    }
    for (MDFObject companionCoreArtifact : (List<MDFObject>) types.get(toCheck.mdfGetVersionID())) {
      if (additionalLogic.forceInconsistentAssetTypeRelation(toCheck, companionCoreArtifact)) {
        return true;
      }
    }
    return false;
  }

  private boolean isTypeWithoutCompletelyDefinedStructure(MDFObject type) {
    for (Class<? extends MDFObject> exceptionClass : _structuredTypeOfCheckerFacade.getTypesWithoutCompletelyDefinedStructure()) {
      if (exceptionClass.isInstance(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Context, distributed-volatile and volatile attributes are never compared.
   */
  private static final Predicate<MDFAttributeInfo> DEFAULT_ATTRIBUTE_FILTER =
    attribute -> !attribute.isContextAttribute() && !attribute.isDistributedVolatile() && !attribute.isVolatile();

  /**
   * Same as the default filter, and additionally skips non-finalizable version attributes.
   */
  private static final Predicate<MDFAttributeInfo> IGNORE_NON_FINALIZABLE_ATTRIBUTE_FILTER =
    DEFAULT_ATTRIBUTE_FILTER.and(attribute -> attribute.getAttributeKind() != AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE);

  /**
   * Role name under which core artefact inconsistencies are reported.
   */
  private static final String CORE_ARTEFACTS_RELATION = "coreArtefacts";

  /**
   * Pairs a reuse 1 child with its position in reuse 1's iteration order, which is needed for the
   * order check.
   */
  private static class RelationTargetInfo {

    private MDFObject _targetObject;
    private int _index;

    public RelationTargetInfo(MDFObject target, int index) {
      _targetObject = target;
      _index = index;
    }


    public final MDFObject getTarget() {
      return _targetObject;
    }

    public final int getIndex() {
      return _index;
    }

  }

}
