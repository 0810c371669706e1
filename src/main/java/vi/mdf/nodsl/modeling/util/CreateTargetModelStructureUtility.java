/*
 * Mirrors the containment path of a source model element into a target model below a fixed target
 * parent, reusing target containers that already exist and creating the missing ones.
 * getPathToRoot and the structure-path methods decide which source ancestors to mirror, trimmed by
 * a stop predicate, by structure-sync relations and by a canBeParent check. The lookup and
 * creation methods then walk that path, matching each source element to a child of the current
 * target through the opposite of its composite relation. Each match or creation is cached by
 * source element, and later calls on the same instance reuse those entries.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.mdf.creation.IMDFObjectCreator;
import aquintos.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class CreateTargetModelStructureUtility {

	/**
	 * Maps a source element to its target counterpart; every lookup and creation path fills it and
	 * the shown code never clears it, so a hit is used as is without checking it against the
	 * current target.
	 */
	private HashMap<MDFObject, MDFObject> _targetContainerCache = new HashMap<MDFObject, MDFObject>();

	/** The target parent. */
	protected MDFObject _targetParent;

	/**
	 * When set, getPathToRoot stops collecting ancestors at the first one that matches; null means
	 * no stop.
	 */
	protected Predicate<MDFObject> _rootStopCriteria;

	/**
	 * Taken from the target parent's outermost package unless the protected constructor supplies
	 * another creator.
	 */
	private IMDFObjectCreator _mdfObjectCreator;

	/**
	 * While true, getPathToRoot returns an empty path as soon as an ancestor's class declares a
	 * structure-sync relation.
	 */
	private boolean _isArtifactStructuredSyncRelationActive = true;

	/**
	 * The target parent must be non-null, since its outermost package is read here.
	 */
	public CreateTargetModelStructureUtility(final MDFObject targetParent) {

		_targetParent = targetParent;

		MDFOutermostPackage outermostPackage = targetParent.mdfGetOutermostPackage();
		_mdfObjectCreator = outermostPackage.getMDFObjectCreator();
	}

	public CreateTargetModelStructureUtility(final MDFObject targetParent, Predicate<MDFObject> rootStopCriteria) {

		this(targetParent);
		_rootStopCriteria = rootStopCriteria;
	}

	protected CreateTargetModelStructureUtility(final MDFObject targetParent, IMDFObjectCreator mdfObjectCreator) {

		this(targetParent);
		_mdfObjectCreator = mdfObjectCreator;
	}

	/**
	 * A single-valued relation yields its first existing target whatever its name; a multi-valued
	 * one needs a target with the same name and the same instance interface class, and a nameless
	 * child never matches. Returns null when nothing fits, including when the relation is empty.
	 */
	private static MDFObject findExistingTarget(MDFObject parent, MDFObject child,
			final MDFRelationInfo owningRelationInfo) {

		final Collection<MDFObject> relationTargets = MDFObjectUtil.getRelationTargets(parent,
				owningRelationInfo.getName());
		if (!relationTargets.isEmpty()) {
			if (!owningRelationInfo.isToTargetMultiple()) {
				return relationTargets.iterator().next();
			} else {

				if (child.mdfGetName() != null) {
					// match by name and instance interface class
					Optional<MDFObject> existingTargetWithName = relationTargets.stream()
							.filter(target -> ((child.mdfGetName().equals(target.mdfGetName())) && child.mdfGetClass()
									.mdfGetInstanceInterfaceClass().equals(target.mdfGetClass().mdfGetInstanceInterfaceClass())))
							.findFirst();
					if (existingTargetWithName.isPresent()) {
						return existingTargetWithName.get();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Instantiates the child's instance interface class with the creator, passing the name
	 * attribute in the exclusion set, copies the name value across and attaches the new object to
	 * the target through the given relation.
	 */
	private MDFObject createTarget(MDFObject currentTargetObject, MDFObject currentObject,
			MDFRelationInfo relationInfo) {

		String featureOfNameAttribute = currentObject.mdfGetFeatureOfNameAttribute();
		Set<String> attributesToExclude = new HashSet<String>();
		attributesToExclude.add(featureOfNameAttribute);

		MDFObject createdObject = _mdfObjectCreator.createMDFObject(currentObject.mdfGetClass()
				.mdfGetInstanceInterfaceClass(), attributesToExclude);

		if (featureOfNameAttribute != null) {
			createdObject.mdfSetValue(featureOfNameAttribute, currentObject.mdfGetValue(featureOfNameAttribute));
		}

		MDFObjectUtil.addChild(currentTargetObject, createdObject, relationInfo);

		return createdObject;
	}

	/**
	 * Finds or creates every container on the artifact's path and returns the innermost one.
	 */
	public MDFObject getContainerForArtifact(MDFObject artifactToIntegrate) {

		return getContainerForArtifactInternal(artifactToIntegrate, true, false);
	}

	/**
	 * Never creates anything; returns null as soon as one container on the path is missing.
	 */
	public MDFObject getContainerForArtifactIfExistant(MDFObject artifactToIntegrate) {

		return getContainerForArtifactInternal(artifactToIntegrate, false, false);
	}

	/**
	 * Puts the deepest existing container first, or the target parent if none exists, followed by
	 * that container's own ancestors as getPathToRoot filters them.
	 */
	public List<MDFObject> getExistantPathElements(MDFObject artifactToIntegrate) {

		MDFObject latest = getContainerForArtifactInternal(artifactToIntegrate, false, true);

		List<MDFObject> pathToRoot = getPathToRoot(latest);
		pathToRoot.add(0, latest);

		return pathToRoot;
	}

	/**
	 * Walks the path from its last element toward the artifact, starting at the target parent.
	 * Example: for the path [B, A], A is matched under the target parent, then B under A's target;
	 * if B is missing and create is false, the result is null, or A's target when
	 * returnLastMatching is set.
	 */
	private MDFObject getContainerForArtifactInternal(MDFObject artifactToIntegrate, boolean create,
			boolean returnLastMatching) {
		List<MDFObject> pathToRoot = getPathToRoot(artifactToIntegrate);

		MDFObject currentObject;
		MDFObject currentTargetObject;
		MDFRelationInfo relationInfo;
		currentTargetObject = _targetParent;
		for (final ListIterator<MDFObject> iterator = pathToRoot.listIterator(pathToRoot.size()); iterator.hasPrevious();) {
			currentObject = iterator.previous();
			// The opposite of the element's composite relation is the role from parent to child,
			// and it is used both to find the child and to attach a new one.
			relationInfo = (currentObject).mdfGetImmediateCompositeRelationInfo().getOppositeRelationInfo();
			MDFObject cachedExistingTarget = _targetContainerCache.get(currentObject);
			if (cachedExistingTarget != null) {
				currentTargetObject = cachedExistingTarget;
			} else {
				MDFObject target = findExistingTarget(currentTargetObject, currentObject, relationInfo);

				if (target == null && create) {
					currentTargetObject = createTarget(currentTargetObject, currentObject, relationInfo);
				} else if (target == null) {
					if (returnLastMatching) {
						return currentTargetObject;
					}

					return null;
				} else {
					currentTargetObject = target;
				}

				// Both found and created targets are cached for later calls.
				_targetContainerCache.put(currentObject, currentTargetObject);
			}
		}

		return currentTargetObject;
	}

	/**
	 * Collects the artifact's ancestors in the order pathToRoot yields them; the first element
	 * yielded is skipped unless includeSelf is set.
	 */
	public List<MDFObject> getPathToRoot(MDFObject artifact, final boolean includeSelf) {
		LinkedList<MDFObject> result = new LinkedList<MDFObject>();
		MDFObject parent;
		Iterator<MDFObject> iterator = artifact.pathToRoot().iterator();

		if (!includeSelf) {
			iterator.next();
		}

		while (iterator.hasNext()) {
			parent = iterator.next();

			// A structure-sync relation on any ancestor discards the whole path, so nothing is
			// mirrored for this artifact.
			final boolean hasArtifactStructuredSyncRelation = _isArtifactStructuredSyncRelationActive
					&& hasArtifactStructuredSyncRelation(parent);

			if (hasArtifactStructuredSyncRelation) {
				// callers add to the returned path, so it has to stay modifiable
				return new LinkedList<MDFObject>();
			}

			// Returns what was gathered so far and skips the canBeParent trimming below.
			if ((_rootStopCriteria != null) && _rootStopCriteria.test(parent)) {
				return result;
			}

			result.add(parent);
		}

		// Drops elements from the end of the list until MDFObjectUtil.canBeParent accepts one
		// together with the target parent; if none is accepted, the list ends up empty.
		Iterator<MDFObject> descendingIterator = result.descendingIterator();
		while (descendingIterator.hasNext()) {
			MDFObject next = descendingIterator.next();
			if (MDFObjectUtil.canBeParent(next, _targetParent)) {
				break;
			} else {
				descendingIterator.remove();
			}
		}
		return result;
	}

	public List<MDFObject> getPathToRoot(MDFObject artifact) {
		return getPathToRoot(artifact, false);
	}

	/**
	 * True if the artifact's class declares at least one relation flagged as structure-sync.
	 */
	private boolean hasArtifactStructuredSyncRelation(MDFObject artifactToCheck) {
		for (MDFRelationInfo relationInfo : artifactToCheck.mdfGetClass().mdfGetRelationInfos()) {
			if (relationInfo.isStructureSyncRelation()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reversed so that the first element is the one getContainerForArtifactInternal visits first.
	 */
	public List<MDFObject> getStructurePath(MDFObject artifact) {
		List<MDFObject> path = getPathToRoot(artifact);
		Collections.reverse(path);
		return path;
	}

	public List<MDFObject> getStructurePathIncludeSelf(MDFObject artifact) {
		List<MDFObject> path = getPathToRoot(artifact, true);
		Collections.reverse(path);
		return path;
	}

	/**
	 * Example: for the structure path [A, B] plus the artifact C, if targets exist for A and B,
	 * findExistingTarget returns B's target and B, the remaining path is [C], and only C's
	 * counterpart is created under B's target. If nothing exists, the source is null, indexOf
	 * gives -1, and the whole path is created under the target parent.
	 */
	public MDFObject getOrCreateInTargetStructure(MDFObject artifactToIntegrate) {
		List<MDFObject> structurePath = getStructurePath(artifactToIntegrate);

		// the artifactToIntegrate is not included in its structure path
		structurePath.add(artifactToIntegrate);

		// what exists already?
		Pair<MDFObject, MDFObject> existingTarget = findExistingTarget(_targetParent, structurePath);
		MDFObject subTreeRoot = existingTarget.getValue1();
		MDFObject sourceOfSubTreeRoot = existingTarget.getValue2();

		// remove the already existing part
		structurePath = subStructurePathBeginningFrom(structurePath, sourceOfSubTreeRoot);
		return getOrCreateStructure(subTreeRoot, structurePath);
	}

	/*
	 * Follows the structure path below subTreeRoot as long as matching targets exist. Returns the deepest existing
	 * target together with the source element it corresponds to (null if no element of the path exists yet).
	 */
	public Pair<MDFObject, MDFObject> findExistingTarget(MDFObject subTreeRoot, List<MDFObject> structurePath) {
		// Creates nothing; a cache hit continues the walk instead of ending it.
		MDFObject currentTargetObject = subTreeRoot;
		Map<MDFObject, MDFObject> sourceByTarget = new HashMap<>();

		for (MDFObject currentSourceObject : structurePath) {
			MDFRelationInfo relationInfo = currentSourceObject.mdfGetImmediateCompositeRelationInfo()
					.getOppositeRelationInfo();

			MDFObject cachedExistingTarget = _targetContainerCache.get(currentSourceObject);
			if (cachedExistingTarget != null) {
				currentTargetObject = cachedExistingTarget;
			} else {
				MDFObject newTargetObject = findExistingTarget(currentTargetObject, currentSourceObject, relationInfo);
				// step out of the loop with the correct target root
				if (newTargetObject == null) {
					break;
				} else {
					currentTargetObject = newTargetObject;
				}

				_targetContainerCache.put(currentSourceObject, currentTargetObject);
			}
			// If no element matched, this map stays empty and the returned source is null.
			sourceByTarget.put(currentTargetObject, currentSourceObject);
		}
		MDFObject source = sourceByTarget.get(currentTargetObject);
		return new Pair<>(currentTargetObject, source);
	}

	/**
	 * Continues from subTreeRoot, reusing cached or existing targets and creating the rest, and
	 * returns the target of the last path element, or subTreeRoot when the path is empty.
	 */
	public MDFObject getOrCreateStructure(MDFObject subTreeRoot, List<MDFObject> structurePath) {
		MDFObject currentTargetObject = subTreeRoot;
		for (MDFObject currentSourceObject : structurePath) {
			MDFRelationInfo relationInfo = currentSourceObject.mdfGetImmediateCompositeRelationInfo()
					.getOppositeRelationInfo();

			MDFObject cachedExistingTarget = _targetContainerCache.get(currentSourceObject);
			if (cachedExistingTarget != null) {
				currentTargetObject = cachedExistingTarget;
			} else {
				MDFObject newTarget = findExistingTarget(currentTargetObject, currentSourceObject, relationInfo);

				if (newTarget == null) {
					newTarget = createTarget(currentTargetObject, currentSourceObject, relationInfo);
				}

				currentTargetObject = newTarget;

				// Ends the walk and returns null if no target could be obtained.
				if (currentTargetObject == null) {
					break;
				}

				_targetContainerCache.put(currentSourceObject, currentTargetObject);
			}
		}

		return currentTargetObject;
	}

	/**
	 * Returns a view of the elements after subTreeRoot that shares the backing list; if
	 * subTreeRoot is absent, indexOf is -1 and the whole list comes back. Example: [A, B, C] with
	 * B gives [C].
	 */
	public static List<MDFObject> subStructurePathBeginningFrom(List<MDFObject> structurePath, MDFObject subTreeRoot) {
		int index = structurePath.indexOf(subTreeRoot);
		return structurePath.subList(index + 1, structurePath.size());
	}

	/**
	 * Turning this off lets getPathToRoot ignore structure-sync relations on ancestors.
	 */
	public void setArtifactStructuredSyncRelationActive(boolean isArtifactStructuredSyncRelation) {
		_isArtifactStructuredSyncRelationActive = isArtifactStructuredSyncRelation;
	}
}
