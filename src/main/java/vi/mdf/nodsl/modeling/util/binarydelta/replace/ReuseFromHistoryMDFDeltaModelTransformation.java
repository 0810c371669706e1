/*
 * Reuses a history artifact in the main outermost package, building on the shared from-history
 * transformation. As UUIDs change during the transformation, it records each new UUID together
 * with the old one. It names the container for additional artifacts after the current time. Before
 * the superclass conversion runs, it registers the parent of the temp element that represents the
 * history artifact. Afterwards, calcNewArtifactToOldUuid maps each newly added object back to the
 * old UUID it corresponds to.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

public class ReuseFromHistoryMDFDeltaModelTransformation extends AbstractFromHistoryMDFDeltaModelTransformation {

	/**
	 * Constructor
	 *
	 * @param mainOutermostPackage
	 *            the target {@link MDFOutermostPackage}
	 * @param parent
	 *            the parent of the requested {@link MDFObject} entity
	 * @param historyArtifactToReuse
	 *            the history artifact to add to target outermost package
	 */
	public ReuseFromHistoryMDFDeltaModelTransformation(final MDFOutermostPackage mainOutermostPackage,
			final MDFObject parent, final MDFObject historyArtifactToReuse) {
		super(mainOutermostPackage, parent, historyArtifactToReuse);
	}

	@Override
	protected void handleChangedUuid(final String oldUuid, final String newUuid) {
		// The map is keyed by the new UUID so that calcNewArtifactToOldUuid can look up the old
		// UUID for an added object. A later change to the same new UUID overwrites the earlier
		// entry.
		this._new2OldUuids.put(newUuid, oldUuid);
	}

	@Override
	protected String generateNameForAdditionalArtifactsContainer() {
		// Each call stamps the current zoned time in RFC 1123 form into the container name.
		return new StringBuilder("Reuse from history at ")
				.append(ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)).toString();
	}

	/**
	 * Builds the mapping in two passes. Pass one handles each added object: one whose UUID changed
	 * maps to its recorded old UUID, and one whose UUID is already among the old UUIDs maps to
	 * itself. Both cases also record an old-to-new context UUID. Pass two handles each non-root
	 * old UUID whose context was remapped. For example, old context A becomes B, so the old UUID
	 * is rebuilt with context B. Any added object under that rebuilt UUID is mapped to the old
	 * UUID, overwriting a pass-one entry for that object.
	 */
	public Map<MDFObject, String> calcNewArtifactToOldUuid(final MDFOutermostPackage mainOutermostPackage,
			final Collection<String> allOldArtifactUuids) {
		final Map<MDFObject, String> newArtifact2OldUuid = new HashMap<>();

		final Map<String, MDFObject> newObjs = this.getNewCreatedObjects(mainOutermostPackage);
		// A set copy gives constant-time membership checks inside the loop.
		final Set<String> allOldArtifactUuidsSet = new HashSet<>(allOldArtifactUuids);

		final Map<String, String> old2NewContextUuid = new HashMap<>();

		for (final Map.Entry<String, MDFObject> newObj : newObjs.entrySet()) {
			final String old = this._new2OldUuids.get(newObj.getKey());
			if (old != null) {
				newArtifact2OldUuid.put(newObj.getValue(), old);
				old2NewContextUuid.put(ComposedUUIDParser.extractContextUUID(old),
						ComposedUUIDParser.extractContextUUID(newObj.getKey()));
			} else if (allOldArtifactUuidsSet.contains(newObj.getKey())) {
				newArtifact2OldUuid.put(newObj.getValue(), newObj.getKey());
				old2NewContextUuid.put(ComposedUUIDParser.extractContextUUID(newObj.getKey()),
						ComposedUUIDParser.extractContextUUID(newObj.getKey()));
			}
		}

		for (final String oldUuid : allOldArtifactUuids) {
			final ComposedUUID composedUuid = ComposedUUIDParser.parseComposedUUID(oldUuid);
			// Root UUIDs are resolved in pass one only.
			if (!composedUuid.isRoot()) {
				final String newContextUuid = old2NewContextUuid.get(composedUuid.getContextUUID());
				if (newContextUuid == null) {
					continue;
				}
				// This changes the parsed UUID in place, and its string form then serves as the
				// lookup key into the added objects.
				composedUuid.setContextUUID(newContextUuid);

				final MDFObject mdfObject = newObjs.get(composedUuid.toString());
				if (mdfObject == null) {
					continue;
				}

				newArtifact2OldUuid.put(mdfObject, oldUuid);
			}
		}

		return newArtifact2OldUuid;
	}

	/**
	 * Returns the newly created {@link MDFObject} artefacts mapped by their UUID
	 *
	 * @param mainOutermostPackage
	 *            the target outermost package where the newly created
	 *            {@link MDFObject} can be gathered from.
	 * @return the newly created artefacts mapped by their UUID
	 */
	protected Map<String, MDFObject> getNewCreatedObjects(final MDFOutermostPackage mainOutermostPackage) {
		// The added objects are recorded as xmi ids, so each one has to be resolved to an object
		// here.
		final Collection<String> addedObject = this.getReplacedArtifacts().getAddedObjects();
		final Map<String, MDFObject> newArtifacts = new HashMap<>();
		// The lookups run in the scope handler's disabled-scope mode, which the try-with-resources
		// closes on exit, also on an exception.
		try (MDFAutoCloseable handler = mainOutermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			for (final String addObj : addedObject) {
				final MDFObject newObj = mainOutermostPackage.getElementByXmiId(addObj);
				// Xmi ids that no longer resolve to an object are skipped.
				if (newObj == null) {
					continue;
				}
				newArtifacts.put(newObj.getUUID(), newObj);
			}
		}

		return newArtifacts;
	}

	@Override
	protected void convertTempOutermostToModelWrapper(final MDFOutermostPackage tempOutermost,
			final MDFDeltaModelBinaryTransformation transformation, final BinaryModelWrapper resultModelWrapper,
			final MDFDeltamodel delta) {
		// The element that represents the history artifact is found in the temp model by UUID and
		// passed as its own single child. Its parent is registered before the superclass
		// conversion runs.
		final MDFObject elementByUUID = this.findRepresentingArtifact(tempOutermost,
				this._historyArtifactToReuse.getUUID());
		this.addParentArtifact(tempOutermost, elementByUUID, Collections.singleton(elementByUUID));

		super.convertTempOutermostToModelWrapper(tempOutermost, transformation, resultModelWrapper, delta);
	}
}
