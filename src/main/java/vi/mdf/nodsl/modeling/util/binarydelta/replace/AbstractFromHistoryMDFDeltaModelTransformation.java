/*
 * Reuses an artifact from the revision history in the main model under a given parent, by way of a
 * delta-model replace. Each changed source object is handled the same way. Its replacement gets a
 * fresh XMI ID. A container root also gets a fresh context UUID and, optionally, a local reuse
 * sequence. The replacement is then recorded as created in the delta model, and its UUID is mapped
 * to the source UUID in _new2OldUuids, which findRepresentingArtifact reads in reverse. Once the
 * superclass revert has run, any added objects the main package cannot find are pulled into the
 * active scope, and every one that is found is marked as recreated locally.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.deltamodel.data.IRevertInfo;
import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;
import vi.status.nodsl.base.IResultStatus;

/**
 * The base class for transformations reusing other artifacts from the
 * history/revision history
 * 
 * 
 */
public abstract class AbstractFromHistoryMDFDeltaModelTransformation extends MDFDeltaModelReplaceTransformation {

	/**
	 * The new parent of reused elements in the history
	 */
	protected MDFObject _parent;

	/**
	 * the concrete artifact from the history we reuse
	 */
	protected MDFObject _historyArtifactToReuse;

	/**
	 * Maps each replacement UUID to the UUID of the source it replaces. It is filled only by
	 * handleChangedSourceObject, and a repeated replacement UUID overwrites the earlier entry.
	 */
	protected Map<String, String> _new2OldUuids = new HashMap<>();

	/**
	 * @param mainOutermostPackage   the outermost package of the main model of the
	 *                               revision history
	 * @param parent                 The new parent of reused elements in the history
	 * @param historyArtifactToReuse the concrete artifact from the history to reuse
	 */
	public AbstractFromHistoryMDFDeltaModelTransformation(final MDFOutermostPackage mainOutermostPackage,
			final MDFObject parent, final MDFObject historyArtifactToReuse) {
		super(mainOutermostPackage);
		_parent = parent;
		_historyArtifactToReuse = historyArtifactToReuse;
	}

	/**
	 * @see vi.mdf.nodsl.modeling.util.binarydelta.replace.MDFDeltaModelReplaceTransformation#handleChangedSourceObject(vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel,
	 *      ru.novosoft.mdf.ext.MDFObject, ru.novosoft.mdf.ext.MDFObject, java.util.Map,
	 *      boolean, boolean)
	 */
	@Override
	@SuppressWarnings("restriction")
	protected void handleChangedSourceObject(final MDFDeltamodel deltamodel, final MDFObject source,
			final MDFObject replacement,
			final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
			final boolean calculateLocalReuseSequenceNumber, final boolean forceNewXmiId) {
		// Only container roots get a new context; other replacements keep theirs and only get a
		// new XMI ID below.
		if (replacement.mdfIsMDFContainerRoot()) {
			/*
			 * The root object gets a new context UUID.
			 */
			int localReuseSequence = calculateLocalReuseSequenceNumber(_parent, replacement);

			((InternalMDFObject) replacement).mdfChangeContextUUID(UUIDFactory.createUUID());
			// The sequence is computed from _parent before the context UUID changes, but it is
			// applied only when the caller asks for it; otherwise it is discarded.
			if (calculateLocalReuseSequenceNumber) {
				((InternalMDFObject) replacement).mdfChangeLocalReuseSequence(localReuseSequence);
			}
		}

		// assign a new XMI ID to the replacement
		final String newXmiId = MDFDeltaModelReplaceTransformation.generateXmiId(_outermostPackage,
				replacement.mdfGetOutermostPackage());
		((InternalMDFObject) replacement).mdfInternalSetXmiId(newXmiId);
		// Registers the replacement as a created object in the delta model.
		deltamodel.addToCreatedObjectsCollection(replacement.getUUID());

		// Records the replacement-to-source pair that findRepresentingArtifact later searches by
		// value.
		_new2OldUuids.put(replacement.getUUID(), source.getUUID());
	}

	/**
	 * Returns OK without changing anything; for this transformation, linking to the new parent is
	 * done by addParentArtifact instead.
	 */
	@Override
	protected IStatus executeReplace(final MDFObject replacement,
			final Map<MDFObject, Collection<ReplaceOpenAssociationInformation>> replacementWithExternalRelationsInReplacementModel) {
		return Status.OK_STATUS;
	}

	/**
	 * Only the first root whose XMI ID equals the base object's is handled; if none matches,
	 * nothing changes. Its child-to-parent end is set, taken as the other end of the first
	 * possible composite reference to _parent. If there are no such references, iterator().next()
	 * throws NoSuchElementException.
	 */
	protected void addParentArtifact(final MDFOutermostPackage tempOutermost, final MDFObject baseObjectInTempModel,
			final Collection<MDFObject> roots) {
		for (final MDFObject mdfObject : roots) {
			if (!mdfObject.getXMIID().equals(baseObjectInTempModel.getXMIID())) {
				continue;
			}

			// get the reference to the parent
			final Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(mdfObject,
					_parent);
			final Reference reference = possibleCompositeReferences.iterator().next();
			final AssociationEnd otherEnd = reference.getReferencedEnd().otherEnd();
			// If the parent does not exist in the temp package, a proxy carrying the parent's XMI
			// ID is set instead, so the link can still be stored.
			final MDFObject parentInTempOutermost = tempOutermost.getElementByXmiId(_parent.getXMIID());
			if (parentInTempOutermost != null) {
				mdfObject.mdfSetValue(otherEnd.getName(), parentInTempOutermost);
			} else {
				mdfObject.mdfSetValue(otherEnd.getName(),
						((IInternalMDFOutermostPackage) tempOutermost).createMDFObjectProxy(_parent.getXMIID()));
			}
			// the parent should be check out to delink the element
			((IAutoLockable) _parent).addMissingCheckOutState();
			break;
		}
	}

	/**
	 * By default all roots of the temp package are candidates; subclasses can narrow this.
	 */
	protected Collection<MDFObject> getRelevantArtifactsForAddingParentArtifact(
			final MDFOutermostPackage tempOutermost) {
		return tempOutermost.getRoots();
	}

	@Override
	protected MDFObject getBaseObjectOfTempModel(final MDFOutermostPackage tempOutermost,
			final MDFObject baseElement2Handle) {
		// Ignores baseElement2Handle and always resolves the history artifact given to the
		// constructor.
		return super.getBaseObjectOfTempModel(tempOutermost, _historyArtifactToReuse);
	}

	/**
	 * Returns the live map, not a copy, so callers see later additions and can modify it.
	 */
	public Map<String, String> getNew2OldUuids() {
		return _new2OldUuids;
	}

	@Override
	public IResultStatus<RevertResultWrapper> revertWithoutObject(final IProgressMonitor monitor,
			final IRevertInfo revertInfo, final MDFObject historyArtifact) {

		final IResultStatus<RevertResultWrapper> resultStatus = super.revertWithoutObject(monitor, revertInfo,
				historyArtifact);
		// Runs after the superclass revert, because the set of added objects is known only then.
		addNewCreatedObjectsToScope();
		return resultStatus;
	}

	/**
	 * add new created elements to the active scope if they are not there
	 */
	private void addNewCreatedObjectsToScope() {
		final Set<String> objectXmiids = getReplacedArtifacts().getAddedObjects();
		// A null set of added objects means there is nothing to scope or mark.
		if (objectXmiids == null) {
			return;
		}
		// add the new artifacts to the scope and mark them as recreated
		for (final String newXmiid : objectXmiids) {
			MDFObject newObj = _outermostPackage.getElementByXmiId(newXmiid);
			if (newObj == null) {
				// An object the main package cannot find is looked up again with the scope
				// disabled; one that is still missing is skipped.
				newObj = addElementToScope(newXmiid);
			}
			if (newObj != null) {
				((GMDObject) newObj).setRecreatedLocallyStatus(true);
			}
		}
	}

	@SneakyThrows
	private MDFObject addElementToScope(final String newXmiid) {
		MDFObject newObj = null;
		final IInternalMDFOutermostPackage mainOutermostPackage = _outermostPackage;
		// The try-with-resources ends the disabled-scope section even if adding to the scope
		// throws; @SneakyThrows rethrows any checked exception from close undeclared.
		try (final MDFAutoCloseable disabledScope = mainOutermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			newObj = mainOutermostPackage.getElementByXmiId(newXmiid);
			if (newObj != null) {
				mainOutermostPackage.getMdfScopeHandler().addToActiveScope(Collections.singleton(newObj), false, true,
						new NullProgressMonitor());
			}
		}
		return newObj;
	}

	/**
	 * Linear reverse lookup: it returns the temp-model object whose source UUID equals uuid, or
	 * null. If several replacements share a source, the HashMap iteration order decides which one
	 * is returned.
	 */
	protected MDFObject findRepresentingArtifact(final MDFOutermostPackage tempOutermost, final String uuid) {
		for (final Map.Entry<String, String> entry : getNew2OldUuids().entrySet()) {
			if (entry.getValue().equals(uuid)) {
				return tempOutermost.getElementByUUID(entry.getKey());
			}
		}
		return null;
	}

}
