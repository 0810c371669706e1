/*
 * Compares the relations of one reuse (reuse1) against another (reuse2) and records every mismatch
 * in a ReuseInconsistentInformation. compareInnerRelations walks each association of reuse1 that
 * has at least one target. TypeOf relations are compared once per role name, using a set the
 * caller may share across checkers, by matching version IDs. Other relations are checked target by
 * target: a target the strategy calls inner must have a counterpart that reuse2 also references.
 * The invertedCall flag selects the inverted form of each recorded entry, and the static factories
 * choose the strategy, the result container and the reuse-unit flag.
 */
package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class RelationReuseSyncChecker {
	
	/**
	 * Decides which targets of reuse1 count as inner and maps such a target to its counterpart; a
	 * null counterpart is reported as missing.
	 */
	public interface IInnerRelationStrategy {
		
		boolean isInnerRelation(MDFObject target);
		
		MDFObject getCorrespondingReuse(MDFObject target);
	}
	
	
	/**
	 * A target is inner when it lies under rootReuse1, unless reuse1's relation to its parent is
	 * context sensitive; counterparts come from MDFObjectUtil.getReusesWithSameParentPath with
	 * both roots.
	 */
	private static final class DefaultInnerRelationStrategy implements IInnerRelationStrategy {
		
		private MDFObject _reuse1;
		private MDFObject _rootReuse1;
		private MDFObject _rootReuse2;
		
		public DefaultInnerRelationStrategy(MDFObject reuse1, MDFObject rootReuse1, MDFObject rootReuse2) {
			
			_reuse1 = reuse1;
			_rootReuse1 = rootReuse1;
			_rootReuse2 = rootReuse2;
		}
		
		@Override
		public boolean isInnerRelation(MDFObject newTarget) {
			
			// This check depends only on _reuse1, so it gives the same answer for every target;
			// when it is true, no target counts as inner.
			boolean isSourceContextSensitive = ReuseSyncChecker.isRelationToParentContextSensitive(_reuse1);
			if (!isSourceContextSensitive && MDFObjectUtil.isParent(_rootReuse1, newTarget)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override 
		public MDFObject getCorrespondingReuse(MDFObject newTarget) {
			
			Set<MDFObject> reusesWithSameParentPath = MDFObjectUtil.getReusesWithSameParentPath(newTarget, _rootReuse1, _rootReuse2);
			// No candidate means no counterpart, which ensureOtherReuseHasTarget reports with the
			// reuse1-side target itself.
			if (reusesWithSameParentPath.isEmpty()) {
				return null;
			}
			
			// if multiple variants are present, the first one returned by the set is reported
			// TODO potentially improve by finding the variant that is most similar to the target
			
			return reusesWithSameParentPath.iterator().next();
		}
	}

	
	
	private MDFObject _reuse1;
	private MDFObject _reuse2;
	private ReuseInconsistentInformation _info;
	/**
	 * Selects the inverted form of each recorded entry; for typeOf entries it also swaps the
	 * reuses and the targets.
	 */
	private boolean _invertedCall;
	private IReuseSyncCheckerAdditionalLogic _additionalLogic;
	/**
	 * Passed unchanged into every recorded entry; the two later factories leave it null.
	 */
	private Long _modelSequenceNumberReuse2;
	/**
	 * Role names of typeOf relations already compared; passing one set to several checkers
	 * compares each name only once across them.
	 */
	private Set<String> _alreadyCheckedTypeOfRelations;
	private final IInnerRelationStrategy _innerRelationStrategy;
	/**
	 * True only through buildForAssetCompare; forwarded to inner-relation entries.
	 */
	private boolean _reuseUnitCompare;
	
	private RelationReuseSyncChecker(MDFObject reuse1, MDFObject reuse2, ReuseInconsistentInformation info,
			boolean invertedCall, Long modelSequenceNumberReuse2, Set<String> alreadyCheckedTypeOfRelations,
			IInnerRelationStrategy innerRelationStrategy, boolean reuseUnitCompare) {
		_reuse1 = reuse1;
		_reuse2 = reuse2;
		_info = info;
		_invertedCall = invertedCall;
		_modelSequenceNumberReuse2 = modelSequenceNumberReuse2;
		_alreadyCheckedTypeOfRelations = alreadyCheckedTypeOfRelations;
		_innerRelationStrategy = innerRelationStrategy;
		_reuseUnitCompare = reuseUnitCompare;
	}
	
	public void setAdditionalLogic(IReuseSyncCheckerAdditionalLogic additionalLogic) {
		_additionalLogic = additionalLogic;
	}
	
	public void compareInnerRelations() {
		for (MDFReference reuse1Association : _reuse1.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS_ENUM_SET, /* resolve= */false)) {
			String relationName = reuse1Association.getRoleName();
			MDFRelationInfo relationInfo = reuse1Association.getRelationInfo();
			// a relation reuse1 does not have is compared from reuse2's side (typeOf) or has no targets to check
			if (!reuse1Association.iterator().hasNext()) {
				continue;
			}
			if (relationInfo.isNonFinalizableServerManaged()) {
				// skip non-finalizable server managed associations
				continue;
			}
			
			boolean typeOf = relationInfo.isToTargetIsTypeOf();
			
			// Only the non-typeOf branch consumes this iterator.
			Iterator<MDFObject> reuse1AssociationTarget = reuse1Association.iterator();
			
			// Set.add returns false for a name already present, so a repeated typeOf role falls
			// through both branches and is skipped.
			if (typeOf && _alreadyCheckedTypeOfRelations.add(relationName)) {
				// typeOf relations are compared as a whole, once per relation name
								
				compareTypeOf(relationName);
				
			} else if (!typeOf) {
				// ensure that, if we have a relation to an inner target of reuse1,
				//  then there is a corresponding target in reuse2
				
				while (reuse1AssociationTarget.hasNext()) {
					MDFObject newTarget = reuse1AssociationTarget.next();
					
					if (_innerRelationStrategy.isInnerRelation(newTarget)) {
						ensureOtherReuseHasTarget(relationName, newTarget);
					}
				}
			}
		}
	}

	/**
	 * The branch is chosen by the type of reuse2's value, and reuse1's value is then cast the same
	 * way.
	 */
	private void compareTypeOf(String relationName) {
		Object reusedTargetTypeOf = _reuse2.mdfGetValue(relationName);
		if (reusedTargetTypeOf instanceof List) {
			List<MDFObject> reuse2TypeOfList = (List<MDFObject>)reusedTargetTypeOf;
			List<MDFObject> reuse1TypeOfList = (List<MDFObject>)_reuse1.mdfGetValue(relationName);
			
			// there can be multiple entries and there is no unique identification of the elements of a list,
			// so both lists only need the same cardinality per version ID, which is a quite weak condition
			Map<String, Long> reuse1PerContainerType = countVersionIDsInCollection(reuse1TypeOfList);
			Map<String, Long> reuse2PerContainerType = countVersionIDsInCollection(reuse2TypeOfList);
			if (!reuse1PerContainerType.equals(reuse2PerContainerType)) {
				addInconsistentRelationInformation(relationName, reuse1TypeOfList, reuse2TypeOfList);
			}
		} else {
			MDFObject newTarget = (MDFObject)_reuse1.mdfGetValue(relationName);

			// A missing reuse2 value is inconsistent, and so is a different object with a
			// different version ID; two null IDs count as equal. The additional logic is consulted
			// only when neither case applies.
			if (reusedTargetTypeOf == null || 
					(	reusedTargetTypeOf != newTarget 
					&& 	!Objects.equals(((MDFObject)reusedTargetTypeOf).mdfGetVersionID(), newTarget.mdfGetVersionID())
					) || (_additionalLogic != null && _additionalLogic.forceInconsistentTypeInstanceRelation((MDFObject)reusedTargetTypeOf, newTarget))) {
				addInconsistentRelationInformation(relationName, newTarget, reusedTargetTypeOf);
			}
		}
	}
	
	/**
	 * Always records TYPE_OF; the inverted form swaps both the reuses and the target order.
	 */
	private void addInconsistentRelationInformation(String relationName, Object newTarget, Object referenceTarget) {
		if (_invertedCall) {
			_info.addInconsistentRelationInformation(ReuseInconsistentInformation.InconsistencyType.TYPE_OF, _reuse2, _reuse1, relationName, referenceTarget, newTarget, _modelSequenceNumberReuse2);
		} else {
			_info.addInconsistentRelationInformation(ReuseInconsistentInformation.InconsistencyType.TYPE_OF, _reuse1, _reuse2, relationName, newTarget, referenceTarget, _modelSequenceNumberReuse2);
		}
	}

	private static Map<String, Long> countVersionIDsInCollection(List<MDFObject> mdfList) {
		// Maps each version ID to the number of elements carrying it; groupingBy throws
		// NullPointerException if an element's version ID is null.
		return mdfList.stream().collect(Collectors.groupingBy(mdfObject -> mdfObject.mdfGetVersionID(), Collectors.counting()));
	}

	private void ensureOtherReuseHasTarget(String relationName, MDFObject newTarget) {
		
		if (ReuseSyncChecker.isRelationToParentContextSensitive(newTarget)) {
			// don't need equivalent relation, if relation points to parent that is context sensitive
			return;
		}
		
		// A counterpart exists, but reuse2 must also reference it under the same role name.
		MDFObject correspondingTarget = _innerRelationStrategy.getCorrespondingReuse(newTarget);
		
		if (correspondingTarget == null) {
			addInconsistenInnerRelationInformation(relationName, newTarget);
		} else {
			// check that reuse2 has a relation to correspondingTarget
			Object mdfGetValue = _reuse2.mdfGetValue(relationName);
			// A list needs only to contain the counterpart, while a single value must equal it, so
			// a null value in reuse2 is inconsistent.
			if (mdfGetValue instanceof List<?>) {
				if (!((List<?>)mdfGetValue).contains(correspondingTarget)) {
					addInconsistenInnerRelationInformation(relationName, correspondingTarget);
				}
			} else if(!(Objects.equals(mdfGetValue, correspondingTarget))) {
				addInconsistenInnerRelationInformation(relationName, correspondingTarget);
			}
		}
	}

	/**
	 * Both branches pass the reuses in the same order; only the called method differs.
	 */
	private void addInconsistenInnerRelationInformation(String relationName, MDFObject selectedTarget) {
		if (_invertedCall) {
			_info.addInconsistentInnerRelationInformationInverted(_reuse1, _reuse2, 
					relationName, selectedTarget, _modelSequenceNumberReuse2, _reuseUnitCompare);
		} else {
			_info.addInconsistentInnerRelationInformation(_reuse1, _reuse2, 
					relationName, selectedTarget, _modelSequenceNumberReuse2, _reuseUnitCompare);
		}
	}
	
	public ReuseInconsistentInformation getReuseInconsistentInformation() {
		return _info;
	}
	
	/**
	 * The caller supplies the result container and the typeOf set so that several checkers can
	 * accumulate into them.
	 */
	public static RelationReuseSyncChecker build(MDFObject reuse1, MDFObject reuse2, MDFObject rootReuse1, MDFObject rootReuse2,
			ReuseInconsistentInformation info, boolean invertedCall, Long modelSequenceNumberReuse2, Set<String> alreadyCheckedTypeOfRelations) {
		
		IInnerRelationStrategy innerRelationStrategy = new DefaultInnerRelationStrategy(reuse1, rootReuse1, rootReuse2);
		
		return new RelationReuseSyncChecker(reuse1, reuse2, info, invertedCall, modelSequenceNumberReuse2, alreadyCheckedTypeOfRelations,
				innerRelationStrategy, /* reuseUnitCompare= */false);
	}
	
	/**
	 * Standalone form: a fresh container, an empty typeOf set, no inversion and no sequence
	 * number; results are read through getReuseInconsistentInformation.
	 */
	public static RelationReuseSyncChecker buildWithNewReuseInconsistentInformation(MDFObject reuse1, 
			MDFObject reuse2, MDFObject rootReuse1, MDFObject rootReuse2) {

		IInnerRelationStrategy innerRelationStrategy = new DefaultInnerRelationStrategy(reuse1, rootReuse1, rootReuse2);
		
		return new RelationReuseSyncChecker(reuse1, reuse2, new ReuseInconsistentInformation(), false, null, new HashSet<String>(),
				innerRelationStrategy, /* reuseUnitCompare= */false);
	}
	
	/**
	 * The caller supplies the strategy, and entries are marked as a reuse-unit compare.
	 */
	public static RelationReuseSyncChecker buildForAssetCompare(MDFObject reuse1, MDFObject reuse2,
			ReuseInconsistentInformation info, IInnerRelationStrategy innerRelationStrategy, boolean invertedCall) {
		
		return new RelationReuseSyncChecker(reuse1, reuse2, info, invertedCall, null, new HashSet<String>(), 
				innerRelationStrategy, /* reuseUnitCompare= */true);
	}
}
