package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.Pair;
import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.collections.NonUniqueValueMultiValueMap;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Calculator, which calculates the relevant artifacts and {@link MDFReuseUnit}s for unintegration.
 */
public class MDFRelevantArtifactAndReuseUnitCalculator
{
	/**
	 * The maps are kept as passed in, not copied.
	 */
	private final NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _coreArtifacts2ReuseUnits;
	private final NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _boundaryArtifacts2ReuseUnits;
	private final Map<MDFObject, MDFObject> _childToRepresentiveParent;
	private final MultiValueSetMap<MDFObject, MDFObject> _representiveParentToChilds;
	/**
	 * Caches the result of getRelevantReuseUnit per artifact.
	 */
	private final Map<MDFObject, MDFReuseUnit> _relevantArtifactToRelevantReuseUnit = new HashMap<>();

	/**
	 * Creates a new {@link MDFRelevantArtifactAndReuseUnitCalculator}
	 *
	 * @param coreArtifacts2ReuseUnits     The core artifact to reuse units map
	 * @param boundaryArtifacts2ReuseUnits The boundary artifact to reuse units map
	 * @param childToRepresentiveParent    The localized representive parent map
	 * @param representiveParentToChilds   The localized representive parent to all childs map
	 */
	public MDFRelevantArtifactAndReuseUnitCalculator(
																									 NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> coreArtifacts2ReuseUnits,
																									 NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> boundaryArtifacts2ReuseUnits,
																									 Map<MDFObject, MDFObject> childToRepresentiveParent,
																									 MultiValueSetMap<MDFObject, MDFObject> representiveParentToChilds
	)
	{
		_coreArtifacts2ReuseUnits = coreArtifacts2ReuseUnits;
		_boundaryArtifacts2ReuseUnits = boundaryArtifacts2ReuseUnits;
		_childToRepresentiveParent = childToRepresentiveParent;
		_representiveParentToChilds = representiveParentToChilds;
	}

	/**
	 * Get the relevant artifact and {@link MDFReuseUnit} pair for given mdfObject artifact
	 *
	 * @param artifactToUnintegrate The artifact to unintegrate
	 * @return The relevant artifact and {@link MDFReuseUnit} pair for the given mdfObject artifact
	 */
	public Pair<MDFObject, MDFReuseUnit> getRelevantArtifactAndReuseUnit(MDFObject artifactToUnintegrate)
	{
		// The reuse unit is looked up for the climbed artifact, not for the one passed in.
		MDFObject relevantArtifact = getRelevantArtifact(artifactToUnintegrate);
		MDFReuseUnit relevantReuseUnit = getRelevantReuseUnit(relevantArtifact);
		return new Pair<>(relevantArtifact, relevantReuseUnit);
	}

	/**
	 * Calculates the relevant Reuse Unit of the given MDFObject processes for unintegration purpose. The relevant Reuse Unit in this case is the nearest common parent of all Reuse Unit relevant for the MDFObject's unintegration process.
	 *
	 * @param artifact the mdf object to calculate the relevant Reuse Unit for
	 * @return the Reuse Unit relevant for calculation
	 */
	public MDFReuseUnit getRelevantReuseUnit(MDFObject artifact)
	{
		// A null result is not stored by HashMap.computeIfAbsent, so artifacts without any reuse
		// unit are recomputed on every call.
		return _relevantArtifactToRelevantReuseUnit.computeIfAbsent(artifact, a -> getRelevantReuseUnitRecursive(a, null));
	}

	/**
	 * Recursively combines the core and boundary reuse units of the artifact and of all its representive children into their nearest common reuse unit
	 *
	 * @param artifact                      The artifact whose reuse units are combined
	 * @param currentNearestCommonReuseUnit The nearest common reuse unit found so far, may be null
	 * @return the nearest common reuseunit for artifact
	 */
	@SuppressWarnings("unchecked")
	private MDFReuseUnit getRelevantReuseUnitRecursive(final MDFObject artifact, MDFReuseUnit currentNearestCommonReuseUnit)
	{
		// The casts require the core and boundary maps to return a List for the artifact.
		MDFReuseUnit newNearestCommonReuseUnit = calculateNewNearestCommonParent(currentNearestCommonReuseUnit, (List<MDFReuseUnit>) _coreArtifacts2ReuseUnits.get(artifact));
		newNearestCommonReuseUnit = calculateNewNearestCommonParent(newNearestCommonReuseUnit, (List<MDFReuseUnit>) _boundaryArtifacts2ReuseUnits.get(artifact));
		Set<MDFObject> children = (Set<MDFObject>) _representiveParentToChilds.get(artifact);
		// Recurses through every representative child, so the parent-to-children relation must
		// have no cycles or this never ends.
		for (MDFObject child : children)
		{
			newNearestCommonReuseUnit = getRelevantReuseUnitRecursive(child, newNearestCommonReuseUnit);
		}
		return newNearestCommonReuseUnit;
	}

	/**
	 * Folds the candidates into one nearest common parent. A null current value takes the first
	 * candidate. If a candidate shares no common parent with the current value, it is skipped and
	 * the current value is kept. With no candidates, the current value is returned unchanged,
	 * possibly null.
	 */
	private MDFReuseUnit calculateNewNearestCommonParent(MDFReuseUnit currentNearestCommonReuseUnit, List<MDFReuseUnit> candidates)
	{
		MDFReuseUnit newNearestCommonReuseUnit = currentNearestCommonReuseUnit;
		for (MDFReuseUnit reuseUnit : candidates)
		{
			if (newNearestCommonReuseUnit == null)
			{
				newNearestCommonReuseUnit = reuseUnit;
				continue;
			}
			MDFReuseUnit commonParent = MDFObjectUtil.getNearestCommonReuseUnitParent(newNearestCommonReuseUnit, reuseUnit);
			if (commonParent != null)
			{
				newNearestCommonReuseUnit = commonParent;
			}
		}
		return newNearestCommonReuseUnit;
	}

	/**
	 * Get the relevant artifact of a given mdf object. This may be this artifact iself if it is the lowest artifact with a representive parent in a rereuse unit
	 *
	 * @param artifactToUnintegrate Artifact to look for parent with representive parent
	 * @return the artifact with the representive parent
	 */
	public MDFObject getRelevantArtifact(MDFObject artifactToUnintegrate) {
		// Without an entry for the input, the input itself is returned.
		MDFObject relevantArtifact = artifactToUnintegrate;
		MDFObject representiveParent = _childToRepresentiveParent.get(artifactToUnintegrate);
		while (representiveParent != null) {
			relevantArtifact = representiveParent;
			// The next step looks up the composite of the representative parent, not the parent
			// itself. If A maps to P and P's composite C maps to Q, the result is Q. The chain
			// must end in a missing entry, or the loop never ends.
			representiveParent = _childToRepresentiveParent.get(representiveParent.refImmediateComposite());
		}
		return relevantArtifact;
	}
}
