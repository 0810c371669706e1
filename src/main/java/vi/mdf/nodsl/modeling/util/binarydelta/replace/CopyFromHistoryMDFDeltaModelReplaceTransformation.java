package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IRevertInfo;
import aquintos.utilities.collections.HashSet;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.jmi.model.Reference;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;
import vi.status.nodsl.base.IResultStatus;

/**
 * A specific transformation for reuse from the history to provide to create a
 * copy of the artifcats in the history
 * 
 */
public class CopyFromHistoryMDFDeltaModelReplaceTransformation extends AbstractFromHistoryMDFDeltaModelTransformation {

	/**
	 * The constructor
	 *
	 * @param mainOutermostPackage   the outermost package of the main model of the
	 *                               revision history
	 * @param parent                 The new parent of reused elements in the history
	 * @param historyArtifactToReuse the concrete artifact from the history to copy
	 */
	public CopyFromHistoryMDFDeltaModelReplaceTransformation(final MDFOutermostPackage mainOutermostPackage,
			final MDFObject parent, final MDFObject historyArtifactToReuse) {
		super(mainOutermostPackage, parent, historyArtifactToReuse);
	}

	@Override
	public IResultStatus<RevertResultWrapper> revertWithoutObject(final IProgressMonitor monitor,
			final IRevertInfo revertInfo, final MDFObject historyArtifact) {
		final IResultStatus<RevertResultWrapper> result = super.revertWithoutObject(monitor, revertInfo, historyArtifact);
		// now set the parent
		final MDFObject copy = _outermostPackage.getElementByXmiId(result.getResult().getOldToNewXmiId().get(_historyArtifactToReuse.mdfGetXMIID()));
		// The copy needs at least one composite reference to _parent; the first one returned is
		// used.
		final Reference compositeRef = MDFObjectUtil.getPossibleCompositeReferences(copy,_parent).iterator().next();
		final String childToParentRefName = compositeRef.getReferencedEnd().otherEnd().getName();
		copy.mdfSetValue(childToParentRefName,_parent);
		return result;
	}

	@Override
	protected MDFObject getBaseObjectOfTempModel(final MDFOutermostPackage tempOutermost, final MDFObject baseElement2Handle) {
		MDFObject baseObjectOfTempModel = super.getBaseObjectOfTempModel(tempOutermost, baseElement2Handle);

		// Fallback used only when the superclass finds no match: compare only the object part of
		// the composed UUIDs, so other UUID parts may differ.
		if (baseObjectOfTempModel != null) {
			return baseObjectOfTempModel;
		}

		final List<MDFObject> artifacts = getRelevantArtifacts(tempOutermost);
		final ComposedUUID sourceUUID = ComposedUUIDParser.parseComposedUUID((baseElement2Handle.getUUID()));
		for (final MDFObject contained : artifacts) {
			final ComposedUUID replacementUUID = ComposedUUIDParser.parseComposedUUID((contained.getUUID()));
			// The first match in root order wins.
			if (sourceUUID.getObjectUUID().equals(replacementUUID.getObjectUUID())) {
				baseObjectOfTempModel = contained;
				break;
			}

		}
		return baseObjectOfTempModel;
	}

	private static List<MDFObject> getRelevantArtifacts(final MDFOutermostPackage tempOutermost) {
		final List<MDFObject> retVal = new ArrayList<>();
		for (final MDFObject root : tempOutermost.getRoots()) {
			// Only objects directly contained in each root's container are candidates, not deeper
			// descendants.
			final Collection<MDFObject> containedObjects = root.mdfGetMDFContainer().mdfGetContained();
			if (containedObjects != null && !containedObjects.isEmpty()) {
				for (final MDFObject contained : containedObjects) {
					retVal.add(contained);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns a collection of {@link MContainerType MContainerType&lt;?&gt;} to be
	 * assigned to the new branch.
	 * 
	 * @param mdfObject
	 * @return
	 */
	public static Collection<MContainerType<?>> getNewContainerTypesIncludingChildren(final MDFObject mdfObject) {
		// Each object of the subtree contributes its container type.
		final Collection<MContainerType<?>> containerTypes = new HashSet<>();
		List<MDFObject> childrenBreadthFirst = collectChildrenBreadthFirst(mdfObject);
		for (final MDFObject object : childrenBreadthFirst) {
			// Side effect: every object of the subtree is released from its reuses while the types
			// are collected.
			MDFObjectUtil.releaseObjectFromReuses(object, false);
			final MContainerType<?> containerType = object.mdfGetMDFContainer().mdfGetContainerType();
			containerTypes.add(containerType);
		}
		return containerTypes;
	}

	/**
	 * Returns a list containing all the specified {@link MDFObject} instance and
	 * all of its recursive children to instance creation in a breadth first order.
	 * 
	 * @param mdfObject The specified root {@link MDFObject} instance.
	 * @return The {@link List} of children of the specified root {@link MDFObject}
	 *         instance.
	 */
	private static List<MDFObject> collectChildrenBreadthFirst(final MDFObject mdfObject) {
		// Presized to the number of objects in the whole package, an upper bound for any subtree.
		final List<MDFObject> bfsChildren = new ArrayList<>(
				mdfObject.mdfGetOutermostPackage().getUUID2MDFObject().size());
		bfsChildren.add(mdfObject);

		// size() is re-read on every pass, so appended children are visited too. Indexing avoids
		// ConcurrentModificationException. Example: root A with children B and C, where B has
		// child D, gives [A, B, C, D].
		for (int i = 0; i < bfsChildren.size(); i++) {
			final MDFObject current = bfsChildren.get(i);
			bfsChildren.addAll(current.children().collect(Collectors.toList()));
		}
		return bfsChildren;
	}

	@Override
	protected void configureRevertEnvironment(final MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment,
			final IRevertInfo revertInfo) {
		super.configureRevertEnvironment(revertEnvironment, revertInfo);
		// additionally ignore the object flags 0x20 and 0x40
		revertEnvironment.setObjectFlagsToIgnore(revertEnvironment.getObjectFlagsToIgnore() | 32 | 64);
	}

	@Override
	protected void convertTempOutermostToModelWrapper(final MDFOutermostPackage tempOutermost,
			final MDFDeltaModelBinaryTransformation transformation, final BinaryModelWrapper resultModelWrapper,
	        final MDFDeltamodel delta) {

		// handleChangedSourceObject must already have mapped the history artifact's UUID. A null
		// result would fail on the next line.
		final MDFObject elementByUUID = findRepresentingArtifact(tempOutermost, _historyArtifactToReuse.getUUID());

		// The created-object entries are removed while the elements still carry their old UUIDs,
		// before new UUIDs are generated.
		delta.removeUUIDOfCreatedObjects(elementByUUID.getUUID());
		elementByUUID.subtree().forEach(element -> delta.removeUUIDOfCreatedObjects(element.getUUID()));

		// creates new UUIDs for all the given Types
		final Collection<MContainerType<?>> containerTypes = getNewContainerTypesIncludingChildren(
				elementByUUID);
		MDFObjectUtil.createNewUUIDsForGivenContainerTypesWithBranchAndRevision(tempOutermost, containerTypes, false);

		// They are re-added after renewal, so the delta lists the new UUIDs.
		delta.addToCreatedObjectsCollection(elementByUUID);
		elementByUUID.subtree().forEach(element -> delta.addToCreatedObjectsCollection(element.getUUID()));

		// The superclass conversion runs last, on the delta adjusted above.
		super.convertTempOutermostToModelWrapper(tempOutermost, transformation, resultModelWrapper, delta);

	}

	@Override
	protected String generateNameForAdditionalArtifactsContainer() {
		// The name contains the current time in RFC 1123 format.
		return new StringBuilder("Copy from history at ") //$NON-NLS-1$
				.append(ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)).toString();
	}
}
