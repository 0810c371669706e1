package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;

import java.util.Collection;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.util.DefaultMDFModelAccess;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation.RevertEnvironment;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

/**
 * {@link IMDFModelAccess} implementation to run the
 * {@link IStructuralReuseUnitOperation} on an external model copy, to determine
 * the target objects of the
 * {@link IModelAccess#loadMDFObjectProxies(Object, String, MDFObjectProxy[])}
 * if a {@link MDFObjectProxy} would be loaded instead of the object itself.
 */
public class ReuseUnitModelAccess extends
		DefaultMDFModelAccess<MDFObject, MDFObject> {

	private MDFOutermostPackage _referenceOutermost;
	private MDFOutermostPackage _destinationOutermost;

	/**
	 * @param referenceOutermost
	 *            the source model
	 * @param destinationOutermost
	 *            the destination model
	 */
	public ReuseUnitModelAccess(MDFOutermostPackage referenceOutermost,
			MDFOutermostPackage destinationOutermost) {
		_referenceOutermost = referenceOutermost;
		_destinationOutermost = destinationOutermost;
	}

	/**
	 * Copies the proxy targets missing in the destination model over from the reference model,
	 * then links them to thisObject's counterpart there. thisObject must already exist in the
	 * destination under the same UUID.
	 */
	@Override
	public void loadMDFObjectProxies(MDFObject thisObject,
			String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies) {
		// get not loaded proxy targets as model part
		MDFDeltamodel deltamodel = createDeltaIncludingCompositeChildren(oppositeObjectProxies);

		/*
		 * use binary transformation to copy the model part to the destination
		 * model
		 */
		BinaryModelWrapper binaryModelWrapper = new BinaryModelWrapper();
		MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation();
		transformation.convert(deltamodel,
				(IOutermostPackage) _referenceOutermost, binaryModelWrapper);
		transformation.revert(new NullProgressMonitor(), binaryModelWrapper,
				_destinationOutermost, revertEnvironment());

		// set target(s) as result in the reference model
		MDFObject source = _destinationOutermost.getElementByUUID(thisObject
				.getUUID());
		// Read once before the loop. Whether the role holds a collection decides, for every proxy,
		// between adding and setting.
		Object value = source.mdfGetValue(roleOnThisSide);

		for (MDFObjectProxy proxy : oppositeObjectProxies) {
			/*
			 * as the proxy is no longer needed, assign the destination object in
			 * the reference model
			 */
			MDFObject destination = _destinationOutermost
					.getElementByXmiId(proxy.getXmiid());
			if (value instanceof Collection) {
				Collection<?> values = (Collection<?>) value;
				// Skips targets already present, so duplicate proxies add a target only once.
				if (!values.contains(destination)) {
					// The core and boundary sets are only touched when the source itself is a
					// reuse unit.
					if (source instanceof MDFReuseUnit) {
						// remove from reuseUnitCore and Boundary before adding
						Collection<MDFObject> coreArtifactsWrapper = ((MDFReuseUnit) source)
								.mdfGetReuseUnitCore();
						if (coreArtifactsWrapper != null
								&& coreArtifactsWrapper.contains(destination)) {
							coreArtifactsWrapper.remove(destination);
						}
						Collection<MDFObject> boundaryArtifactsWrapper = ((MDFReuseUnit) source)
								.mdfGetReuseUnitBoundary();
						if (boundaryArtifactsWrapper != null
								&& boundaryArtifactsWrapper
										.contains(destination)) {
							boundaryArtifactsWrapper.remove(destination);
						}
					}
					source.refAddToReference(roleOnThisSide, destination);
				}
			} else {
				// Single-valued role: each proxy overwrites the value, so with several proxies the
				// last one wins.
				source.mdfSetValue(roleOnThisSide, destination);
			}
		}
	}

	/**
	 * A new environment per call, built from the defaults with the switches below changed.
	 */
	private RevertEnvironment revertEnvironment() {
		RevertEnvironment revertEnvironment = RevertEnvironment
				.createDefaultRevertEnvironment();
		revertEnvironment.setEnabledLazyLoading(true);
		revertEnvironment.setOnlyPreserveTypeOfEnds(true);
		revertEnvironment.setSyncContainerDisabled(true);
		revertEnvironment.setLogMultipleRootsAfterMerge(false);
		revertEnvironment.setReplaceNoReadAccessProxys(true);
		return revertEnvironment;
	}

	/**
	 * Creates an delta including all not existing proxy referred objects and
	 * their composite children and children of specific related containers if
	 * supported.
	 * 
	 * @param oppositeObjectProxies
	 *            the proxies whose referred objects are added
	 * @return the created delta
	 */
	private MDFDeltamodel createDeltaIncludingCompositeChildren(
			MDFObjectProxy[] oppositeObjectProxies) {
		MDFDeltamodel deltamodel = new MDFDeltamodel();
		for (MDFObjectProxy proxy : oppositeObjectProxies) {
			MDFObject artifact = _referenceOutermost.getElementByXmiId(proxy
					.getXmiid());
			// Proxies whose target is not in the reference model add nothing to the delta.
			if (artifact != null) {
				addWithCompositeChildrenToDelta(deltamodel, artifact);
			}
		}
		return deltamodel;
	}

	/**
	 * Recursively add the objects of the reference model
	 * 
	 * @param deltamodel
	 *            the delta to add to
	 * @param artifact
	 *            the object to add with its children
	 */
	private void addWithCompositeChildrenToDelta(MDFDeltamodel deltamodel,
			MDFObject artifact) {
		// Collected objects are skipped, so cycles through children or associations end.
		if (deltamodel.getUUIDsOfCreatedObjects()
				.contains(artifact.getUUID())) {
			return;
		}
		// An object already in the destination is skipped together with its whole subtree, even if
		// children there are missing.
		if (_destinationOutermost.getElementByXmiId(artifact.getXMIID()) != null) {
			return;
		}

		// Marked before recursing, so a cycle back to this object stops at the check above.
		deltamodel.addToCreatedObjectsCollection(artifact.getUUID());

		handleAdditionalAssociatedArtifacts(deltamodel, artifact);

		for (MDFObject child : artifact.mdfGetElementContents()) {
			addWithCompositeChildrenToDelta(deltamodel, child);
		}
	}

	private void handleAdditionalAssociatedArtifacts(MDFDeltamodel deltamodel,
			MDFObject artifact) {
		for (MDFReference reference : artifact
				.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS)) {
			MDFRelationInfo relationInfo = reference.getRelationInfo();
			// Only force-copy-context and type-of associations pull in their opposite ends. Other
			// referenced objects are not copied.
			if (relationInfo.isToTargetIsForceCopyContext()
					|| relationInfo.isToTargetIsTypeOf()) {
				for (MDFObject end : reference) {
					handleSingleOpposite(deltamodel, end);
				}
			}
		}
	}

	private void handleSingleOpposite(MDFDeltamodel deltamodel,
			MDFObject opposite) {
		// With reusable container support, the root of the opposite's container is copied with all
		// its children, not just the opposite.
		if (opposite.mdfGetOutermostPackage().hasReusableContainerSupport()) {
			if (opposite.mdfGetMDFContainer() != null) {
				addWithCompositeChildrenToDelta(deltamodel,
						opposite.mdfGetMDFContainer().mdfGetRoot());
			} else {
				addWithCompositeChildrenToDelta(deltamodel, opposite);
			}
		} else {
			addWithCompositeChildrenToDelta(deltamodel, opposite);
		}
	}

}
