/*
 * Builds a bounded overview of relation changes that touch a reuse unit. The main create method
 * can first cancel remove/add pairs caused by replaced classifiers. It then walks the remaining
 * changes in order, skips those involving ignored types, and maps each end to its first parent
 * inside the core boundary. Changes with no such parent on either side are dropped, and the rest
 * become rows that pass a criterion, up to a row limit. The other overloads supply defaults
 * (accept-all criterion, no ignored types, no replacements, unlimited rows) or re-filter an
 * existing overview.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.mdf.util.ReuseUnitUpdateChangedRelationOverview;
import aquintos.mdf.util.SingleChangedRelationInfo;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.binarydelta.ReplacedClassifiers;

public class ReuseUnitUpdateChangedRelationOverviewCreator
{
	/**
	 * Unlimited variant: passes Integer.MAX_VALUE, so the returned overview is never flagged as
	 * limited unless that many rows are collected.
	 */
	public static ReuseUnitUpdateChangedRelationOverview create(MDFReuseUnit reuseUnit, List<ChangedRelation> unrefinedChanges, IRelevantParentInCoreBoundaryLocator relevantParentInCoreBoundaryLocator, Set<Class<? extends MDFObject>> ignoredTypes)
	{
		return create(reuseUnit, unrefinedChanges, relevantParentInCoreBoundaryLocator, ignoredTypes, Integer.MAX_VALUE);
	}
	
	public static ReuseUnitUpdateChangedRelationOverview create(MDFReuseUnit reuseUnit, List<ChangedRelation> unrefinedChanges, IRelevantParentInCoreBoundaryLocator relevantParentInCoreBoundaryLocator, Set<Class<? extends MDFObject>> ignoredTypes, ReplacedClassifiers replacedClassifiers)
	{
		return create(reuseUnit, unrefinedChanges, relevantParentInCoreBoundaryLocator, (row) -> true, ignoredTypes, replacedClassifiers, Integer.MAX_VALUE);
	}
	
	public static ReuseUnitUpdateChangedRelationOverview create(MDFReuseUnit reuseUnit, List<ChangedRelation> unrefinedChanges, IRelevantParentInCoreBoundaryLocator relevantParentInCoreBoundaryLocator, int limitOverview)
	{
		return create(reuseUnit, unrefinedChanges, relevantParentInCoreBoundaryLocator, (row) -> true, Collections.emptySet(), null, limitOverview);
	}

	public static ReuseUnitUpdateChangedRelationOverview create(MDFReuseUnit reuseUnit, List<ChangedRelation> unrefinedChanges, IRelevantParentInCoreBoundaryLocator relevantParentInCoreBoundaryLocator, Set<Class<? extends MDFObject>> ignoredTypes, int limitOverview)
	{
		return create(reuseUnit, unrefinedChanges, relevantParentInCoreBoundaryLocator, (row) -> true, ignoredTypes, null, limitOverview);
	}
	
	/**
	 * Re-filters an already built overview without touching the model, keeping at most
	 * limitOverview matching rows in their original order. The loop still visits every change
	 * after the limit is hit. The flag is set once the taken count reaches the limit. For example,
	 * with limit 3 and exactly 3 matches it is true, and a limit of 0 or less gives an empty list
	 * flagged as exceeded.
	 */
	public static ReuseUnitUpdateChangedRelationOverview create(ReuseUnitUpdateChangedRelationOverview parent, Predicate<SingleChangedRelationInfo> criterion, int limitOverview)
	{
		Objects.requireNonNull(parent);
		Objects.requireNonNull(criterion);
		
		List<SingleChangedRelationInfo> filteredLimitedChanges = new ArrayList<>();
		List<SingleChangedRelationInfo> allChanges = parent.getChanges();

		boolean limitExceeded = false;
		int takenChangeCount = 0;
		for (SingleChangedRelationInfo change : allChanges)
		{
			if (criterion.test(change) && takenChangeCount < limitOverview)
			{
				filteredLimitedChanges.add(change);
				takenChangeCount++;
			}
		}
		
		if (takenChangeCount >= limitOverview)
			limitExceeded = true;
		
		return new ReuseUnitUpdateChangedRelationOverview(filteredLimitedChanges, limitOverview, limitExceeded, parent.getReuseUnit());
	}

	public static ReuseUnitUpdateChangedRelationOverview create(MDFReuseUnit reuseUnit, List<ChangedRelation> unrefinedChanges, IRelevantParentInCoreBoundaryLocator relevantParentInCoreBoundaryLocator, Predicate<SingleChangedRelationInfo> criterion, Set<Class<? extends MDFObject>> ignoredTypes, ReplacedClassifiers replacedClassifiers, int limitOverview)
	{
		Objects.requireNonNull(reuseUnit);
		Objects.requireNonNull(unrefinedChanges);
		Objects.requireNonNull(relevantParentInCoreBoundaryLocator);
		
		// Negative limits are clamped to 0, which makes the collector report the limit as reached
		// as soon as any change is left to process.
		int actualLimitedRowCount = limitOverview > 0 ? limitOverview : 0;
		
		// Without replaced classifiers the caller's list is used as is, including any duplicates.
		Collection<ChangedRelation> filteredChanges = replacedClassifiers == null ? unrefinedChanges : filterClassifierChanges(unrefinedChanges, replacedClassifiers);
		List<SingleChangedRelationInfo> changes = new ArrayList<>();

		boolean limitedReached = collectChangedRelationInfos(changes, reuseUnit, relevantParentInCoreBoundaryLocator, criterion, ignoredTypes, actualLimitedRowCount, filteredChanges);
		
		return new ReuseUnitUpdateChangedRelationOverview(changes, actualLimitedRowCount, limitedReached, reuseUnit);
	}

	/**
	 * Fills changes and returns whether rows were cut off. The limit is checked before each
	 * change, so true means rows were already at the limit and another change was still pending,
	 * even if that change would have been skipped. For example, with limit 2 and three accepted
	 * changes, it returns true on the third; with exactly two, it returns false.
	 */
	private static boolean collectChangedRelationInfos(Collection<SingleChangedRelationInfo> changes, MDFReuseUnit reuseUnit, IRelevantParentInCoreBoundaryLocator relevantParentInCoreBoundaryLocator, Predicate<SingleChangedRelationInfo> criterion, Set<Class<? extends MDFObject>> ignoredTypes, int actualLimitedRowCount, Collection<ChangedRelation> filteredChanges)
	{
		int createdRows = 0;
		
		for (ChangedRelation changedRelation : filteredChanges)
		{
			boolean limitReached = createdRows >= actualLimitedRowCount;
			
			if (limitReached)
				return true;
			
			ChangedRelation relationToWorkWith = changedRelation;
			
			MDFObjectWrapper source = relationToWorkWith.getSource();
			MDFObjectWrapper target = relationToWorkWith.getTarget();
			if (isTypeOnIgnoreList(source, target, ignoredTypes))
				continue;
			
			// Both ends are resolved against the reuse unit's current model, so deleted artifacts
			// can still be mapped by their XMI id.
			MDFObjectWrapper sourceRelated = deepLookupRelated(reuseUnit.mdfGetOutermostPackage(), relevantParentInCoreBoundaryLocator, source);
			MDFObjectWrapper targetRelated = deepLookupRelated(reuseUnit.mdfGetOutermostPackage(), relevantParentInCoreBoundaryLocator, target);
			
			boolean isInternalRelationChange = isReuseUnitInternalRelationChange(sourceRelated, targetRelated);
			
			// The source side is preferred as the row's parent, and the relation is only flipped
			// when the source has no parent in the boundary.
			MDFObjectWrapper designatedParent = null;
			if (sourceRelated != null)
			{
				designatedParent = sourceRelated;
			}
			else
			{
				if (targetRelated != null)
				{
					// only the target lies in the reuse unit, so view the relation from its side
					relationToWorkWith = changedRelation.getOtherSideRepresentation();
					designatedParent = targetRelated;
				}
				else
				{
					// Neither end belongs to the reuse unit, so the change is irrelevant to this
					// overview.
					continue;
				}
			}
			
			SingleChangedRelationInfo singleChange = createSingleRelationInfo(relationToWorkWith, isInternalRelationChange, designatedParent);
			
			// The criterion sees the finished row, including the flipped orientation and the
			// internal flag, and only accepted rows count toward the limit.
			if (criterion.test(singleChange))
			{
				changes.add(singleChange);
				createdRows++;
			}
		}
		
		return false;
	}

	/**
	 * Returns the changes in their original order with duplicates merged by the set, minus each
	 * REMOVE whose rebuilt ADD counterpart was present. Both members of a pair are dropped, and a
	 * REMOVE whose counterpart is absent is kept.
	 */
	private static Set<ChangedRelation> filterClassifierChanges(List<ChangedRelation> changedRelations, ReplacedClassifiers replacedClassifiers)
	{
		LinkedHashSet<ChangedRelation> filteredChangedRelations = new LinkedHashSet<>(changedRelations);
		
		// a removal and the matching addition caused by a replaced classifier cancel each other out
		for (ChangedRelation changedRelation : changedRelations)
		{
			if (RelationChangeContainer.ChangeType.REMOVE.equals(changedRelation.getChangeType()))
			{
				ChangedRelation inverseChangedRelation = getInverseAddChangeRelationForReplacedClassifier(changedRelation, replacedClassifiers);
				
				if (inverseChangedRelation != null)
				{
					boolean containedInverse = filteredChangedRelations.remove(inverseChangedRelation);
					
					if (containedInverse)
						filteredChangedRelations.remove(changedRelation);
				}
			}
		}
		
		return filteredChangedRelations;
	}
	
	/**
	 * Rebuilds the ADD that a REMOVE would correspond to if its source, target or both were
	 * swapped for their replacement classifiers. Unreplaced ends keep their original wrapper, and
	 * null is returned when neither end was replaced.
	 */
	private static ChangedRelation getInverseAddChangeRelationForReplacedClassifier(ChangedRelation changedRelation, ReplacedClassifiers replacedClassifiers)
	{
		MDFObjectWrapper oldSourceWrapper = changedRelation.getSource();
		MDFObjectWrapper oldTargetWrapper = changedRelation.getTarget();
		
		MDFObject oldSource = oldSourceWrapper.getArtifact();
		MDFObject oldTarget = oldTargetWrapper.getArtifact();
		
		MDFObject newSource = replacedClassifiers.getReplacedClassifier(oldSource);
		MDFObject newTarget = replacedClassifiers.getReplacedClassifier(oldTarget);
		
		if (newSource != null && newTarget != null)
			return new ChangedRelation(newSource.wrap(), changedRelation.getRelationInfo(), RelationChangeContainer.ChangeType.ADD, newTarget.wrap());
		
		if (newSource != null)
			return new ChangedRelation(newSource.wrap(), changedRelation.getRelationInfo(), RelationChangeContainer.ChangeType.ADD, oldTargetWrapper);
		
		if (newTarget != null)
			return new ChangedRelation(oldSourceWrapper, changedRelation.getRelationInfo(), RelationChangeContainer.ChangeType.ADD, newTarget.wrap());
		
		return null;
	}
	
	/**
	 * True when the source or target artifact is an instance of any ignored class, subclasses
	 * included; an empty set never matches.
	 */
	private static boolean isTypeOnIgnoreList(MDFObjectWrapper source, MDFObjectWrapper target, Set<Class<? extends MDFObject>> ignoredTypes)
	{
		Set<MDFObject> realArtifacts = new HashSet<>(2);
		realArtifacts.add(source.getArtifact());
		realArtifacts.add(target.getArtifact());
		
		for (Class<? extends MDFObject> cls : ignoredTypes)
		{
			boolean matchesIgnoredClass = realArtifacts.stream().anyMatch((artifact) -> cls.isAssignableFrom(artifact.getClass()));
			
			if (matchesIgnoredClass)
				return true;
		}
		
		return false;
	}
	
	private static SingleChangedRelationInfo createSingleRelationInfo(ChangedRelation relationToWorkWith, boolean isInternalRelationChange, MDFObjectWrapper designatedParent)
	{
		// The last argument marks whether the row is an addition; any other change type is passed
		// as false.
		return new SingleChangedRelationInfo(designatedParent, relationToWorkWith.getSource(), relationToWorkWith.getTarget(), relationToWorkWith.getRelationInfo(), isInternalRelationChange, relationToWorkWith.getChangeType() == RelationChangeContainer.ChangeType.ADD);
	}
	
	/**
	 * Returns the first parent inside the core boundary, or null. If the wrapped artifact is no
	 * longer present but the model still has an element with its XMI id, that current element is
	 * located instead of the stale one.
	 */
	private static MDFObjectWrapper deepLookupRelated(MDFOutermostPackage outermost, IRelevantParentInCoreBoundaryLocator locator, MDFObjectWrapper artifactWrapper)
	{
		MDFObject artifact = artifactWrapper.getArtifact();
		String artifactXMIID = artifactWrapper.getXmiid();
		
		MDFObject currentlyRetrievedArtifact = outermost.getElementByXmiId(artifactXMIID);
		
		// an artifact that is no longer present is resolved again by its XMI id
		if (!MDFObjectUtil.isPresent(artifact) && currentlyRetrievedArtifact != null)
		{
			return locator.findFirstParentInCoreBoundary(currentlyRetrievedArtifact.wrapUncached()).orElse(null);
		}
		else
		{
			return locator.findFirstParentInCoreBoundary(artifactWrapper).orElse(null);
		}
	}
	
	/**
	 * A change is internal only when both ends have a parent inside the core boundary.
	 */
	private static boolean isReuseUnitInternalRelationChange(MDFObjectWrapper sourceRelated, MDFObjectWrapper targetRelated)
	{
		if (sourceRelated != null && targetRelated != null)
			return true;
		
		return false;
	}
}
