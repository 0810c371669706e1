/*
 * Gives a missing-checkout state to objects that are referenced by replaced artifacts or by lost
 * relations through a relation whose opposite end is tagged TYPE_OF or REQUIRES_CHECKIN. The
 * public entry method registers a RefusedRelationAccessListener on the outermost package and runs
 * two passes. The first pass checks the replaced elements against the new ones. The second checks
 * the lost relations against the changed-or-added xmi ids. The listener is removed in a finally
 * block. Both passes collect candidates through collectIfInstanceOfOrRequiredCheckout, which
 * filters with isRelevantRelation, the same predicate the listener is built with. If the listener
 * ends in an error state, InfoViewHandler posts the affected objects to the info view and the
 * operation is cancelled.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.deltamodel.RelationContainer;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.MDFProxyCollection;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.OperationCanceledException;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.info.model.DeletedMDFObjectProxy;
import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.event.RefusedRelationAccessListener;

/**
 * Class to manage the checkout state of artifacts related to replaced, deleted
 * and new replaced artifacts.
 */
public class ReplacedArtifactsCheckoutStateHandler {

	/**
	 * Helper class for the {@link ReplacedArtifactsCheckoutStateHandler} to post
	 * the objects without a READ-association and the out of scope association
	 * targets into the Info-View.
	 */
	public static class InfoViewHandler {

		/**
		 * Makes up to two separate info-view postings from the listener's collected state. The
		 * first is an ERROR information with one detail row per object that had no read
		 * association. The second is a missing-artifacts message for the out-of-scope target
		 * proxies. Each posting is skipped when its set is empty.
		 */
		void postInfoViewMessage(final RefusedRelationAccessListener refusedAccessListener, final MDFOutermostPackage outermostPackage) {
			IMDFInfoService infoService = MDFInfoServiceFactory.getInfoService();
			final Set<MDFObject> objectsWithNoReadAssociations = refusedAccessListener.getObjectsWithNoReadAssociations();
			if (!objectsWithNoReadAssociations.isEmpty()) {
				final IMDFInfoModelFactory infoModelFactory = MDFInfoServiceFactory.getInfoModelFactory();
				final IInformation information = infoModelFactory.createInformation(Messages.getString("ReplacedArtifactsCheckoutStateHandler.infoview.error.title"), LogLevel.ERROR);
				final IDetailPage detailPage = infoModelFactory.createAndAddDetailPage(information, true);
				final IColumn artifactColumn = infoModelFactory.createAndAddColumn(detailPage, Messages.getString("ReplacedArtifactsCheckoutStateHandler.infoview.error.column.invisibleObjects"), 400);
				for (final MDFObject infoArtifact : objectsWithNoReadAssociations) {
					final IDetailEntry detailEntry = infoModelFactory.createAndAddDetailEntry(detailPage);
					infoModelFactory.createAndAddRefObjectReferenceCell(infoArtifact, detailEntry, artifactColumn);
				}

				infoService.postInformation(information, true);
			}

			final Set<MDFObjectProxy> targetProxies = refusedAccessListener.getTargetOutOfScopeProxies();
			if (!targetProxies.isEmpty()) {
				final MDFProxyCollection proxyCollection = new MDFProxyCollection(targetProxies);
				infoService.postMissingArtifactsToInformationView(Messages.getString("ReplacedArtifactsCheckoutStateHandler.outOfScopeAssociationEnd.error.message"), outermostPackage, proxyCollection); //$NON-NLS-1$
			}
		}

	}

	/**
	 * The listener is a field, so the same instance is added and removed on every call of the
	 * entry method.
	 */
	private InfoViewHandler _infoViewHandler = new InfoViewHandler();
	private RefusedRelationAccessListener _refusedAccessListener = new RefusedRelationAccessListener(ReplacedArtifactsCheckoutStateHandler::isRelevantRelation);

	/**
	 * Adds the missing checkout state to the artifacts which are related to the
	 * replaced artifacts and the deleted relations via a TYPE_OF or
	 * REQUIRES_CHECKIN relation. If a relation access was refused, the affected
	 * artifacts are posted to the info view and the operation is cancelled.
	 *
	 * @param outermost           the outermost package for the replacement
	 * @param replacedElements    the objects which are replaced
	 * @param replacedNewElements the new objects of the replacement
	 * @param replacedArtifacts   the changed or added objects of the replace operation
	 * @param lostRelations       the deleted relations which might be lost
	 */
	public void handleArtifactsToCheckoutFromDeletedAndReplacedArtifacts(final IInternalMDFOutermostPackage outermost, final Set<MDFObject> replacedElements, final Set<MDFObject> replacedNewElements,
			final ReplacedArtifacts replacedArtifacts, final List<RelationContainer> lostRelations) {
		try {
			// The listener must be registered before the passes, because the relation reads inside
			// them are what can trigger refused accesses. The finally block unregisters it even
			// when a pass throws.
			outermost.addMDFRefusedActionListener(this._refusedAccessListener);

			this.addMissingCheckOutStates(replacedElements, replacedNewElements);
			this.addMissingCheckOutStates(replacedArtifacts, lostRelations);

		} finally {
			outermost.removeMDFRefusedActionListener(this._refusedAccessListener);
		}

		// The error check runs only after the listener has been removed. This means posting the
		// message and throwing the cancellation never happen while the listener is still attached.
		if (this._refusedAccessListener.hasErrorState()) {
			this._infoViewHandler.postInfoViewMessage(this._refusedAccessListener, outermost);

			throw new OperationCanceledException(Messages.getString("ReplacedArtifactsCheckoutStateHandler.operationCanceled.message")); //$NON-NLS-1$
		}

	}

	/**
	 * For each replaced element, collects the relevant references that are not checked out and
	 * marks them. A candidate is skipped when it is itself replaced, is one of the new elements,
	 * or is rejected by shallCandidateBeCheckedOut.
	 */
	private void addMissingCheckOutStates(final Set<MDFObject> removeArtifacts, final Set<MDFObject> addArtifacts) {
		for (final MDFObject mdfObject : removeArtifacts) {
			final Set<MDFObject> missingCheckOutCandidates = ReplacedArtifactsCheckoutStateHandler.getMissingCheckoutFromReplacedArtifact(mdfObject);

			for (final MDFObject missingCheckoutCandidate : missingCheckOutCandidates) {
				if (!removeArtifacts.contains(missingCheckoutCandidate) && !addArtifacts.contains(missingCheckoutCandidate) && ReplacedArtifactsCheckoutStateHandler.shallCandidateBeCheckedOut(missingCheckoutCandidate, mdfObject)) {
					final IAutoLockable autoLockable = (IAutoLockable)missingCheckoutCandidate;
					autoLockable.addMissingCheckOutState();
				}
			}
		}

	}

	/**
	 * For each lost relation, collects the relevant targets that are not checked out and marks
	 * them. A target is skipped when it is removed, or when its xmi id is already among the
	 * changed or added objects of this replace.
	 */
	private void addMissingCheckOutStates(final ReplacedArtifacts changedOrAddedObjects, final List<RelationContainer> lostRelations) {
		for (final RelationContainer relationContainer : lostRelations) {
			final Set<MDFObject> missingCheckoutCandidates = ReplacedArtifactsCheckoutStateHandler.getMissingCheckoutFromDeletedArtifact(relationContainer);
			for (final MDFObject missingCheckoutCanidate : missingCheckoutCandidates) {
				if (!missingCheckoutCanidate.mdfIsRemoved() && !changedOrAddedObjects.getChangedOrAddedObjects().contains(missingCheckoutCanidate.getXMIID())) {
					((IAutoLockable)missingCheckoutCanidate).addMissingCheckOutState();
				}
			}
		}

	}

	/**
	 * Returns true when the candidate lies outside the trigger's reuse-unit boundary. A candidate
	 * inside the boundary is marked only if the trigger itself is checked out. For example, an
	 * inside candidate with a trigger that is not checked out yields false, so no state is added.
	 */
	private static boolean shallCandidateBeCheckedOut(MDFObject canidate, MDFObject triggerObject) {
		return !triggerObject.mdfGetBoundaryOfReuseUnits().contains(canidate) || triggerObject.mdfIsCheckedOut();
	}

	private static Set<MDFObject> getMissingCheckoutFromReplacedArtifact(final MDFObject mdfObject) {
		final Set<MDFObject> result = new HashSet<>();
		// A removed replaced element contributes no candidates.
		if (mdfObject.mdfIsRemoved()) {
			return result;
		}

		// Walks every relation info of the object's class. The value read may be a single object
		// or a collection, and the collector handles both.
		for (final MDFRelationInfo relationInfo : mdfObject.mdfGetClass().mdfGetRelationInfos()) {
			final Object referencedElement = mdfObject.mdfGetValue(relationInfo);

			ReplacedArtifactsCheckoutStateHandler.collectIfInstanceOfOrRequiredCheckout(relationInfo, referencedElement, result);
		}
		return result;
	}

	private static Set<MDFObject> getMissingCheckoutFromDeletedArtifact(final RelationContainer deletedRelation) {
		final Set<MDFObject> result = new HashSet<>();
		// Only relations whose source is a DeletedMDFObjectProxy produce candidates; any other
		// source yields an empty set.
		if (!(deletedRelation.getSource() instanceof DeletedMDFObjectProxy)) {
			return result;
		}

		final DeletedMDFObjectProxy deletedMdfObjectProxy = (DeletedMDFObjectProxy)deletedRelation.getSource();
		// The relation info is resolved from the deleted proxy's class and the stored relation
		// name, so the same relevance filter can be applied as for live objects.
		final MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(deletedMdfObjectProxy.getMdfClass(), deletedRelation.getRelationName());

		final Object referencedElement = deletedRelation.getTargets();

		ReplacedArtifactsCheckoutStateHandler.collectIfInstanceOfOrRequiredCheckout(relationInfo, referencedElement, result);

		return result;
	}

	/**
	 * Adds the referenced objects that are not checked out, but only for relevant relations. For a
	 * collection, elements that are not MDFObjects are ignored. Values of any other kind add
	 * nothing.
	 */
	private static void collectIfInstanceOfOrRequiredCheckout(final MDFRelationInfo relationInfo, final Object referencedElement, final Set<MDFObject> result) {
		if (ReplacedArtifactsCheckoutStateHandler.isRelevantRelation(relationInfo)) {
			if (referencedElement instanceof MDFObject) {
				if (!((MDFObject)referencedElement).mdfIsCheckedOut()) {
					result.add((MDFObject)referencedElement);
				}
			} else if (referencedElement instanceof Collection<?>) {
				final Collection<?> referencedElements = (Collection<?>)referencedElement;
				for (final Object object : referencedElements) {
					if ((object instanceof MDFObject) && !((MDFObject)object).mdfIsCheckedOut()) {
						result.add((MDFObject)object);
					}
				}
				return;
			}
		}
	}

	/**
	 * Relevance is decided by the tags on the opposite association end, not on this end. A
	 * relation counts only if that end carries TYPE_OF or REQUIRES_CHECKIN.
	 */
	private static boolean isRelevantRelation(final MDFRelationInfo relationInfo) {
		final MDFRelationInfo oppositeRelationInfo = relationInfo.getOppositeRelationInfo();
		final Collection<MDFTag> oppositeEndTags = oppositeRelationInfo.getAssociationEndTags();
		if (!oppositeEndTags.contains(MDFTag.TYPE_OF) && !oppositeEndTags.contains(MDFTag.REQUIRES_CHECKIN)) {
			return false;
		}
		return true;
	}

}
