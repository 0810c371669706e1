package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.core.mm.container.MContainer;
import aquintos.mdf.reuseunit.UnintegrationResult;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GMDObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;
import vi.status.nodsl.base.IResultStatus;

/**
 * Unintegration strategy for an artefact of the own {@link MDFReuseUnit} in
 * the temp model. The artefact and its child containers get a new context
 * UUID and new XMI ids, are registered as created objects in the delta-model,
 * and the root artefact is added to the integration artifacts of the
 * {@link MDFReuseUnit}.
 *
 */
public class OwnReuseUnitUnitegrationStrategy implements IUnintegrationStrategy {
	private static final Consumer<MDFObject> NOOP = e -> {
	};
	private final Set<MDFObject> _integratedByType;
	private final Function<MDFReuseUnit, Collection<MDFObject>> _extractionFunction;
	private final MDFDeltamodel _delta;
	private final MDFOutermostPackage _targetOutermostPackage;
	private final MDFReuseUnit _reuseUnitInTemp;
	private final MDFObject _artefactInTemp;

	/**
	 *
	 * @param integratedByType
	 *            the {@link Set} of {@link MDFObject} which are already
	 *            integrated by type and are therefore skipped
	 * @param delta
	 *            the {@link MDFDeltamodel} to write the changes to
	 * @param extractionFunction
	 *            this {@link Function} determines the collection of integration
	 *            artifacts of the given {@link MDFReuseUnit}
	 * @param targetOutermostPackage
	 *            the target {@link MDFOutermostPackage} used to generate the
	 *            XMI ids
	 * @param reuseUnitInTemp
	 *            the {@link MDFReuseUnit} in the temp model
	 * @param artefactInTemp
	 *            the artefact in the temp model which is to be unintegrated
	 */
	public OwnReuseUnitUnitegrationStrategy(final Set<MDFObject> integratedByType, final MDFDeltamodel delta,
			final Function<MDFReuseUnit, Collection<MDFObject>> extractionFunction,
			final MDFOutermostPackage targetOutermostPackage, final MDFReuseUnit reuseUnitInTemp,
			final MDFObject artefactInTemp) {
		this._integratedByType = integratedByType;
		this._delta = delta;
		this._extractionFunction = extractionFunction;
		this._targetOutermostPackage = targetOutermostPackage;
		this._reuseUnitInTemp = reuseUnitInTemp;
		this._artefactInTemp = artefactInTemp;
	}

	@Override
	public IResultStatus<List<UnintegrationResult>> unintegrate() {
		// The returned collection is modified in place by the integration function, so it must be
		// mutable. A null result means nothing is added.
		final Collection<MDFObject> integrationArtifacts = this._extractionFunction.apply(this._reuseUnitInTemp);
		this.unintegrateInternal(this._artefactInTemp, this._delta, createIntegrationFunction(integrationArtifacts),
				true);

		// Always OK with an empty list. All changes are written directly to the delta model and
		// the artefacts.
		return ResultStatus.createOK(Collections.emptyList());
	}

	private void unintegrateInternal(final MDFObject artefactInTemp, final MDFDeltamodel delta,
			final Consumer<MDFObject> consumer, final boolean decreaseSequence) {
		// Objects integrated by type are skipped, child containers included, and removed from the
		// set. The skip therefore applies once: a second visit of the same object is processed
		// normally.
		if (this._integratedByType.remove(artefactInTemp)) {
			return;
		}

		// assign a fresh context uuid to the artefact
		((InternalMDFObject) artefactInTemp).mdfChangeContextUUID(UUIDFactory.createUUID());
		((GMDObject) artefactInTemp).setLockStatus(false);
		// Only the top-level call passes true. The roots of child containers keep their local
		// reuse sequence.
		if (decreaseSequence) {
			((InternalMDFObject) artefactInTemp).mdfChangeLocalReuseSequence(-1);
		}
		final String generateXmiId = this.generateXmiId(artefactInTemp);
		((InternalMDFObject) artefactInTemp).mdfInternalSetXmiId(generateXmiId);
		// Only the top-level artefact reaches the integration function. Child container roots get
		// NOOP and are not added to the integration artifacts.
		consumer.accept(artefactInTemp);
		delta.addToCreatedObjectsCollection(artefactInTemp.getUUID());

		final Collection<MDFObject> containedArtifacts = artefactInTemp.mdfGetMDFContainer().mdfGetContained();
		for (final MDFObject containedArtifact : containedArtifacts) {
			// The artefact itself can appear among its container's contents. It already has a new
			// XMI id and a delta entry, so it is skipped to avoid a second id and a duplicate
			// entry.
			if (containedArtifact.equals(artefactInTemp)) {
				continue;
			}

			// Contained objects only get a new XMI id and a delta entry. Their context UUID, lock
			// status and sequence stay as they are.
			final String generateXmiIdChild = this.generateXmiId(containedArtifact);
			((InternalMDFObject) containedArtifact).mdfInternalSetXmiId(generateXmiIdChild);
			delta.addToCreatedObjectsCollection(containedArtifact.getUUID());
		}

		final Collection<MContainer<?>> childContainer = artefactInTemp.mdfGetMDFContainer().mdfGetChildContainer();
		for (final MContainer<?> child : childContainer) {
			// Each child container root gets the full treatment again, but with no sequence change
			// and no entry in the integration artifacts.
			this.unintegrateInternal(child.mdfGetRoot(), delta, NOOP, false);
		}
	}

	private String generateXmiId(final MDFObject tempModelArtifact) {
		return MDFDeltaModelReplaceTransformation.generateXmiId(this._targetOutermostPackage,
				tempModelArtifact.mdfGetOutermostPackage());
	}

	private static Consumer<MDFObject> createIntegrationFunction(final Collection<MDFObject> integrationArtifacts) {
		// Adds an object at most once, so repeated calls for the same artefact leave a single
		// entry.
		return objectToAdd -> {
			if ((integrationArtifacts != null) && !integrationArtifacts.contains(objectToAdd)) {
				integrationArtifacts.add(objectToAdd);
			}
		};
	}
}
