/*
 * Answers parent lookups from a child-to-parent map given at construction, which is converted once
 * so that keys and values are wrappers. findFirstParentInCoreBoundary returns only the direct
 * entry for the artifact, or empty when the map has none.
 */
package vi.mdf.nodsl.modeling.util;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;

public class RelevantParentInCoreBoundaryLocator implements IRelevantParentInCoreBoundaryLocator {

	private final Map<MDFObjectWrapper, MDFObjectWrapper> _currentReuseUnitUpdateChildParentLookup;
	
	public RelevantParentInCoreBoundaryLocator(Map<MDFObject, MDFObject> currentReuseUnitUpdateChildParentLookup) {
		Objects.requireNonNull(currentReuseUnitUpdateChildParentLookup);
		// Collectors.toMap throws on two keys whose wrappers are equal and on null values, so
		// either case makes construction fail.
		_currentReuseUnitUpdateChildParentLookup = wrapAll(currentReuseUnitUpdateChildParentLookup);
	}
	
	@Override
	public Optional<MDFObjectWrapper> findFirstParentInCoreBoundary(MDFObjectWrapper artifact) {

		// look up the parent recorded for this artifact
		MDFObjectWrapper currentParent = _currentReuseUnitUpdateChildParentLookup.get(artifact);
		if (currentParent != null) {
			return Optional.of(currentParent);
		}

		return Optional.empty();
	}

	private Map<MDFObjectWrapper, MDFObjectWrapper> wrapAll(Map<MDFObject, MDFObject> original) {
		return original.entrySet().stream()
				.collect(Collectors.toMap(
						k -> k.getKey().wrapUncached(),
						v -> v.getValue().wrapUncached()));
	}
}
