package vi.mdf.nodsl.modeling.util.clone;

import aquintos.log.Log;
import aquintos.mdf.ArtifactCloneKindEnum;
import aquintos.mdf.IArtifactCloneCallback;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.IRelationCloneCallback;
import aquintos.utilities.Pair;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.status.nodsl.base.IResultStatus;

/**
 * Static helpers that clone artifacts into a different outermost package with XMI IDs preserved,
 * so clones can be looked up by their originals' IDs.
 */
public class MDFCloneUtil {

	/**
	 * Clones only objectToClone itself (without its children) to
	 * temporaryOutermostPackage.
	 *
	 * @param objectToClone
	 * @param temporaryOutermostPackage
	 *            the target outermost.
	 */
	private static MDFObject cloneSingleArtifactToTemporaryOutermost(final MDFObject objectToClone,
			final MDFOutermostPackage temporaryOutermostPackage) {

		if (objectToClone.mdfGetOutermostPackage().equals(temporaryOutermostPackage)) {
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
		}

		final CloneEnvironment cloneEnvironment = createCloneEnvironment(temporaryOutermostPackage, null, null, false);
		// Set after the environment is built, so only objectToClone itself is cloned, without
		// children.
		cloneEnvironment._withChildren = false;

		MDFObject clone = objectToClone.mdfClone(cloneEnvironment).getClone();
		return clone;
	}

	/**
	 * <p>
	 * clone the parents of the given clone up to the topmost composite below
	 * the container root, reusing parents that already exist in the clone's
	 * outermost
	 * </p>
	 * <p>
	 * newXmiid2OldXmiid is extended by the xmiids of the created parents
	 * </p>
	 *
	 * @param clone
	 * @return the created top MDFObject
	 */
	public static MDFObject cloneUpToCompositeVO(final MDFObject clone, MDFOutermostPackage origOutermostPackage,
			Map<String, String> newXmiid2OldXmiid) {
		// Both lookups return null instead of throwing; callers must check the result.
		String oldXmiid = newXmiid2OldXmiid.get(clone.getXMIID());
		if (null == oldXmiid) {
			Log.errorMessage("No original xmiid from clone could be found!");
			return null;
		}
		MDFObject originalArtiact = origOutermostPackage.getElementByXmiId(oldXmiid);
		if (null == originalArtiact) {
			Log.errorMessage("No original artifact from clone could be found!");
			return null;
		}


		// If the original sits directly below the container root, the clone itself is returned. Each
		// pass attaches the current clone to the clone of its original parent, then steps one
		// level up and stops below the container root, which is never cloned.
		MDFObject parent = originalArtiact.refImmediateComposite();
		MDFObject child = originalArtiact;
		MDFObject cloneChild = clone;
		MDFObject parentInClonedRepository;

		MDFObject cloneParent = clone;
		while (parent != null && !parent.mdfIsMDFContainerRoot()) {
			// is the parent already known
			parentInClonedRepository = clone.mdfGetOutermostPackage().getElementByXmiId(parent.getXMIID());
			cloneParent = (parentInClonedRepository != null) ? parentInClonedRepository
					: cloneSingleArtifactToTemporaryOutermost(parent, clone.mdfGetOutermostPackage());
			// Recorded for reused parents too, so the map covers every parent on the path.
			newXmiid2OldXmiid.put(cloneParent.getXMIID(), parent.getXMIID());
			cloneChild.mdfSetValue(child.mdfGetImmediateCompositeRelationInfo().getName(), cloneParent);
			cloneChild = cloneParent;
			child = parent;
			parent = parent.refImmediateComposite();
		}

		// The topmost clone, whose original sits directly below the container root or has no
		// composite.
		return cloneParent;
	}

	/**
	 * cloneSubtreeWithNeighborsToTemporaryOutermost
	 * @param objectToClone
	 * @param temporaryOutermostPackage
	 * @param cloneEnvironmentCallback
	 * @param monitor
	 * @return IResultStatus with the clone
	 */
	public static IResultStatus<MDFObject> cloneSubtreeWithNeighborsToTemporaryOutermost(
			final MDFObject objectToClone, final MDFOutermostPackage temporaryOutermostPackage,
			final ICloneEnvironmentCallback cloneEnvironmentCallback,
			final IProgressMonitor monitor) {

		// No artifact callback is passed, and the clone environment is dropped from the result.
		IResultStatus<Pair<MDFObject, ICloneEnvironment>> status = cloneArtifactWithNeighborsToTemporaryOutermost(
				objectToClone, temporaryOutermostPackage, null, cloneEnvironmentCallback, monitor);

		// A cancel or error status is carried over into the narrower result type.
		if (!status.isOK()) {
			return ResultStatus.createResultStatus(status);
		}

		Pair<MDFObject, ICloneEnvironment> result = status.getResult();
		return ResultStatus.createOK(result.getValue1());
	}

	/**
	 * <p>
	 * Clones objectToClone (which must belong to a repository) together with
	 * neighbors of the tree to targetOutermostPackage. References to the
	 * outside of the clones neighbors will create a copy of the neighbor too.
	 * </p>
	 *
	 * @param objectToClone
	 * @param temporaryOutermostPackage
	 *            the target outermost package
	 * @param artifactCloneCallback
	 *            here we may adjust what to clone or not
	 * @throws MDFRuntimeException
	 *             is thrown, when the temporaryOutermostPackage is the same as
	 *             the objectToClone's package.
	 * @return IResultStatus with the result
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithNeighborsToTemporaryOutermost(
			final MDFObject objectToClone, final MDFOutermostPackage temporaryOutermostPackage,
			final IArtifactCloneCallback artifactCloneCallback,
			final IProgressMonitor monitor) {
		return cloneArtifactWithNeighborsToTemporaryOutermost(objectToClone, temporaryOutermostPackage,
				artifactCloneCallback, null, monitor);
	}

	/**
	 * <p>
	 * Clones objectToClone (which must belong to a repository) together with
	 * neighbors of the tree to targetOutermostPackage. References to the
	 * outside of the clones neighbors will create a copy of the neighbor too.
	 * </p>
	 *
	 * @param objectToClone
	 * @param temporaryOutermostPackage
	 *            the target outermost package
	 * @param artifactCloneCallback
	 *            here we may adjust what to clone or not
	 * @throws MDFRuntimeException
	 *             is thrown, when the temporaryOutermostPackage is the same as
	 *             the objectToClone's package.
	 * @return IResultStatus with the result
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithNeighborsToTemporaryOutermost(
			final MDFObject objectToClone, final MDFOutermostPackage temporaryOutermostPackage,
			final IArtifactCloneCallback artifactCloneCallback,
			final ICloneEnvironmentCallback cloneEnvironmentCallback,
			final IProgressMonitor monitor) {
		// Cancellation is checked only between phases and per neighbor; a running mdfClone is not
		// interrupted. A canceled status has a null result, and clones made so far stay in the
		// target outermost.
		if(monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}

		if (objectToClone.mdfGetOutermostPackage().equals(temporaryOutermostPackage)) {
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
		}

		// false gives _cloneRelations false and _fillOpenAssociationsSet true, so this first pass
		// only records relations leaving the subtree instead of copying them.
		final CloneEnvironment cloneEnvironment
				= createCloneEnvironment(temporaryOutermostPackage, artifactCloneCallback, cloneEnvironmentCallback, false);

		MDFObject clone = objectToClone.mdfClone(cloneEnvironment).getClone();
		if(monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}
		// Collecting pass: cloneRelations fills _openAssociationMap without setting relations. The
		// flag is reset so the final pass does copy them.
		cloneEnvironment._onlyFillOpenAssociationSet = true;
		((InternalMDFObject) objectToClone).cloneRelations(cloneEnvironment);
		cloneEnvironment._onlyFillOpenAssociationSet = false;

		if (!cloneEnvironment._openAssociationMap.isEmpty()) {
			// when cloning the neighbors we do not want any children
			cloneEnvironment._withChildren = false;
			// do not add more
			cloneEnvironment._fillOpenAssociationsSet = false;

			for (Map.Entry<MDFObject, Set<String>> entry : cloneEnvironment._openAssociationMap.entrySet()) {
				final MDFObject source = entry.getKey();
				for (String associationRoleName : entry.getValue()) {
					if(monitor.isCanceled()) {
						return ResultStatus.createCancel(null);
					}
					Object value = source.mdfGetValue(associationRoleName);
					if (value instanceof MDFObject) {
						final MDFObject target = (MDFObject) value;
						// Targets already cloned, whether inside the subtree or via an earlier
						// relation, are skipped, so each neighbor is cloned at most once.
						MDFObject existingClone = (MDFObject) cloneEnvironment.getOriginalToClone().get(target);
						if (existingClone == null && shouldCloneNeighborRelation(cloneEnvironment, source, target,
								associationRoleName)) {

							MDFObject mdfClone = target.mdfClone(cloneEnvironment).getClone();
							// The neighbor clone takes its original's UUID; a null clone is
							// tolerated and left out.
							if (mdfClone != null) {
								((InternalMDFObject) mdfClone).mdfInternalSetUUID(target.getUUID());
							}
						}
					} else if (value instanceof Collection<?>) {
						@SuppressWarnings("unchecked")
						Collection<Object> collection = (Collection<Object>) value;
						for (final Object o : collection) {
							if(monitor.isCanceled()) {
								return ResultStatus.createCancel(null);
							}
							MDFObject existingClone = (MDFObject) cloneEnvironment.getOriginalToClone().get(o);
							final MDFObject target = (MDFObject) o;
							if (existingClone == null && shouldCloneNeighborRelation(cloneEnvironment, source, target,
									associationRoleName)) {

								MDFObject mdfClone = ((InternalMDFObject) o).mdfClone(cloneEnvironment).getClone();
								if (mdfClone != null) {
									((InternalMDFObject) mdfClone).mdfInternalSetUUID(((InternalMDFObject) o).getUUID());
								}
							}
						}
					}
				}
			}
		}

		// and now fill all relations again (concerning now all known clones)
		cloneEnvironment.setRelationCloneCallback(null);
		((InternalMDFObject) objectToClone).cloneRelations(cloneEnvironment);

		// attach every clone to the clone of its original parent, if there is one
		for (Map.Entry<MDFObject, MDFObject> entry : cloneEnvironment.getOriginalToClone().entrySet()) {
			// Neighbors were cloned without children, so composite links are restored here. An
			// original whose parent was not cloned, such as the subtree root, stays unattached.
			MDFObject original = entry.getKey();
			MDFObject cloneOfOriginalParent = (MDFObject) cloneEnvironment.getOriginalToClone()
					.get(original.refImmediateComposite());
			if (cloneOfOriginalParent != null) {
				String relationName = original.mdfGetImmediateCompositeRelationInfo().getName();
				entry.getValue().mdfSetValue(relationName, cloneOfOriginalParent);
			}
		}

		// value1 is the clone of objectToClone; value2 gives callers the original-to-clone
		// mapping.
		return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, cloneEnvironment));
	}

	/**
	 * Check whether the clone environment suggests cloning the given neighbor
	 * via relations
	 * @return true if the related neighbor is to be cloned by the environment
	 * false otherwise
	 */
	private static boolean shouldCloneNeighborRelation(final CloneEnvironment cloneEnvironment,
			final MDFObject source, final MDFObject target, final String associationRoleName) {

		// The artifact callback, the relation callback and the environment's ignore list are
		// checked in that order, and any one of them can veto; a null callback never vetoes.
		final IArtifactCloneCallback artifactCloneCallback = cloneEnvironment.getArtifactCloneCallback();
		if (artifactCloneCallback != null && artifactCloneCallback.cloneArtifact(target) == ArtifactCloneKindEnum.NONE) {
			return false;
		}

		final IRelationCloneCallback relationCloneCallback = cloneEnvironment.getRelationCloneCallback();
		if (relationCloneCallback != null && !relationCloneCallback
				.cloneExternalRelation(source, target, associationRoleName)) {
			return false;
		}

		return !cloneEnvironment.ignoreExternalRelation(associationRoleName);
	}

	/**
	 * Clones mdfObject (which must belong to a repository) together with
	 * neighbors of the tree to outermostPackage. References to the
	 * outside of the clones neighbors will create a copy of the neighbor too.
	 *
	 * @param mdfObject
	 * @param outermostPackage
	 *            the target outermost package
	 * @param artifactCloneCallback
	 *            here we may adjust what to clone or not
	 * @throws MDFRuntimeException
	 *             is thrown, when the outermostPackage is the same as
	 *             the mdfObject's package.
	 * @return IResultStatus with the result
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithNeighborsToTemporaryOutermost(
			final MDFObject mdfObject, final MDFOutermostPackage outermostPackage,
			final IArtifactCloneCallback artifactCloneCallback) {
		// A NullProgressMonitor never reports cancellation unless setCanceled is called on it, so
		// this overload runs to completion.
		return cloneArtifactWithNeighborsToTemporaryOutermost(mdfObject, outermostPackage, artifactCloneCallback,
				new NullProgressMonitor());
	}

	/**
	 * Clones mdfObject (which must belong to a repository) together with
	 * neighbors of the tree to outermostPackage. References to the
	 * outside of the clones neighbors will create a copy of the neighbor too.
	 *
	 * @param mdfObject
	 * @param outermostPackage target outermost package
	 * @param callback here we may adjust what to clone or not
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneSubtreeWithNeighborsToTemporaryOutermost(
			final MDFObject mdfObject, final MDFOutermostPackage outermostPackage,
			final IArtifactCloneCallback callback) {
		// Delegates to the with-neighbors variant and behaves exactly like the three-argument
		// cloneArtifactWithNeighborsToTemporaryOutermost.
		return cloneArtifactWithNeighborsToTemporaryOutermost(mdfObject, outermostPackage, callback,
				new NullProgressMonitor());
	}

	/**
	 * Clones mdfObject (which must belong to a repository) to
	 * outermostPackage without cloning its neighbors.
	 *
	 * @param mdfObject
	 * @param outermostPackage
	 * @return IResultStatus with the result
	 * @throws MDFRuntimeException
	 *             is thrown, when the outermostPackage is the same as the
	 *             mdfObject's package.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithoutNeighborsToTemporaryOutermost(
			final MDFObject mdfObject, final MDFOutermostPackage outermostPackage,
			final IArtifactCloneCallback artifactCloneCallback, final IProgressMonitor monitor) {

		// No clone environment callback is passed.
		return cloneArtifactWithoutNeighborsToTemporaryOutermost(mdfObject, outermostPackage, artifactCloneCallback,
				null, monitor);
	}

	/**
	 * Clones objectToClone (which must belong to a repository) to
	 * temporaryOutermostPackage without cloning its neighbors.
	 *
	 * @param objectToClone
	 *            might be an artifact or a package
	 * @param temporaryOutermostPackage
	 *            the target outermost package
	 * @param artifactCloneCallback
	 *            here we may adjust what to clone or not
	 * @throws MDFRuntimeException
	 *             is thrown, when the temporaryOutermostPackage is the same as
	 *             the objectToClone's package.
	 * @return IResultStatus with the result
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithoutNeighborsToTemporaryOutermost(
			final MDFObject objectToClone, final MDFOutermostPackage temporaryOutermostPackage,
			final IArtifactCloneCallback artifactCloneCallback,
			final ICloneEnvironmentCallback cloneEnvironmentCallback, final IProgressMonitor monitor) {

		if(monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}

		if (objectToClone.mdfGetOutermostPackage().equals(temporaryOutermostPackage)) {
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
		}

		// true copies relations during the single mdfClone and records no open associations, so
		// there is no neighbor phase.
		final CloneEnvironment cloneEnvironment = createCloneEnvironment(temporaryOutermostPackage,
				artifactCloneCallback, cloneEnvironmentCallback, true);
		MDFObject clone = ((InternalMDFObject) objectToClone).mdfClone(cloneEnvironment).getClone();

		if(monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}
		return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, cloneEnvironment));
	}

	/**
	 * create a clone environment with settings that are applicable to copy
	 * tools
	 */
	private static CloneEnvironment createCloneEnvironment(MDFOutermostPackage temporaryOutermostPackage,
			IArtifactCloneCallback artifactCloneCallback, ICloneEnvironmentCallback cloneEnvironmentCallback,
			boolean cloneRelations) {

		final CloneEnvironment cloneEnvironment = CloneEnvironment.reuse(temporaryOutermostPackage);
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = false;
		cloneEnvironment._copyIsTypeOfRelations = false;
		// Preserved XMI IDs and context UUIDs let cloneUpToCompositeVO find parent clones by their
		// originals' XMI IDs.
		cloneEnvironment._preserveXMIIDs = true;
		cloneEnvironment._preserveContextUUID = true;
		// The two flags are opposites: either relations are copied directly, or open associations
		// are recorded for a later pass.
		cloneEnvironment._fillOpenAssociationsSet = !cloneRelations;
		cloneEnvironment._foreignDestinationOutermostPackage = true;
		cloneEnvironment._preserveAutoValues = true;
		cloneEnvironment.setReattachFiles(true);
		cloneEnvironment._considerForceCopyContext = false;
		cloneEnvironment._openExternalRelationTable = false;
		cloneEnvironment._cloneRelations = cloneRelations;

		// The setter is skipped for null, so a null argument leaves the environment's existing
		// callback in place.
		if (artifactCloneCallback != null) {
			cloneEnvironment.setArtifactCloneCallback(artifactCloneCallback);
		}

		if (cloneEnvironmentCallback != null) {
			// This runs last, so the callback's changes win over every setting above.
			cloneEnvironmentCallback.callback(cloneEnvironment);
		}

		return cloneEnvironment;
	}

}
