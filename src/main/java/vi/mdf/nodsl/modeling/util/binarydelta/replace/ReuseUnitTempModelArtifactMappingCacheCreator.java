/*
 * Builds a cache that pairs the core boundary artifacts of a target model with their counterparts
 * in a temp model. Direct mappings come from abstraction links when the head is replaced from a
 * predecessor, and from type UUIDs otherwise; each unique match is stored in both directions, and
 * any ambiguous one is marked as multi-matched. Target artifacts with no direct mapping get a
 * second, type-based pass once all direct matches exist. Descendants whose XMIID is one of the
 * initial temp roots are checked against their ancestor's mappings, and those that disagree are
 * recorded as corrupt type-ofs or corrupt abstractions. Each static call builds a fresh creator
 * and cache.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;

public class ReuseUnitTempModelArtifactMappingCacheCreator
{
  private final boolean _headReplaceFromPredecessor;
  private final Set<String> _initialTempRootXMIIDs;
  private final Collection<MDFObject> _coreBoundaryArtifactsInTempModel;
  /**
   * The result object, filled in place by the matching steps and returned at the end.
   */
  private final ReuseUnitTempModelArtifactMappingCache _newInstance;

  private ReuseUnitTempModelArtifactMappingCacheCreator(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                                        Set<String> initialTempRootXMIIDs,
                                                        boolean headReplaceFromPredecessor)
  {
    _coreBoundaryArtifactsInTempModel = coreBoundaryArtifactsInTempModel;
    _initialTempRootXMIIDs = initialTempRootXMIIDs;
    _headReplaceFromPredecessor = headReplaceFromPredecessor;
    _newInstance = new ReuseUnitTempModelArtifactMappingCache();
  }

  /**
   * The temp artifacts feed the type cache and the direct mappings, and are kept for the
   * corruption checks.
   */
  public static ReuseUnitTempModelArtifactMappingCache createNewReuseUnitTempModelArtifactMappingCache(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                                                                                       Collection<MDFObject> coreBoundaryArtifactsInTargetModel,
                                                                                                       Set<String> initialTempRootXMIIDs,
                                                                                                       IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade,
                                                                                                       boolean headReplaceFromPredecessor)
  {
    return new ReuseUnitTempModelArtifactMappingCacheCreator(coreBoundaryArtifactsInTempModel,
                                                             initialTempRootXMIIDs,
                                                             headReplaceFromPredecessor)
        .createNewCache(coreBoundaryArtifactsInTargetModel, structuredTypeOfCheckerFacade);
  }

  private ReuseUnitTempModelArtifactMappingCache createNewCache(Collection<MDFObject> coreBoundaryArtifactsInTargetModel,
                                                                IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade)
  {
    // The type cache is built from every temp artifact before any matching, and is consumed only
    // by the indirect pass.
    TempModelArtifactMappingCacheByType typeCache =
        TempModelArtifactMappingCacheByType.create(structuredTypeOfCheckerFacade,
                                                   _coreBoundaryArtifactsInTempModel);
    ITempModelArtifactMappingCache mappingCache =
        createMappingsCache(_coreBoundaryArtifactsInTempModel,
                            coreBoundaryArtifactsInTargetModel,
                            _headReplaceFromPredecessor);
    initializeNewCacheInstance(coreBoundaryArtifactsInTargetModel,
                               typeCache,
                               mappingCache);
    return _newInstance;
  }

  private void initializeNewCacheInstance(Collection<MDFObject> coreBoundaryArtifactsInTargetModel,
                                          TempModelArtifactMappingCacheByType typeCache,
                                          ITempModelArtifactMappingCache mappingCache)
  {
    // Target artifacts with no direct mapping at all are collected here for the indirect pass.
    Set<MDFObject> unmatchedArtifactsInTarget = new HashSet<>();
    for (MDFObject artifactInTarget : coreBoundaryArtifactsInTargetModel)
    {
      Collection<TempModelArtifactMapping> tempModelArtifactMappings =
          mappingCache.getMappedTempModelArtifactMappings(artifactInTarget);
      if (tempModelArtifactMappings.isEmpty())
      {
        unmatchedArtifactsInTarget.add(artifactInTarget);
      } else
      {
        evaluateDirectMatches(mappingCache,
                              artifactInTarget,
                              tempModelArtifactMappings);
        // Each artifact in the subtree whose XMIID is an initial temp root is checked against the
        // mappings of the subtree's root.
        artifactInTarget.subtree()
            .forEach((a) -> {
              String xmiidOfArtifactInTarget = a.getXMIID();
              if (_initialTempRootXMIIDs.contains(xmiidOfArtifactInTarget))
              {
                markCorruptedArtifacts(a,
                                       xmiidOfArtifactInTarget,
                                       tempModelArtifactMappings);
              }
            });
      }
    }
    // This runs after the loop so that every direct match is already recorded and can be excluded
    // from the indirect candidates.
    findIndirectMatches(typeCache, unmatchedArtifactsInTarget);
  }

  private ITempModelArtifactMappingCache createMappingsCache(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                                             Collection<MDFObject> coreBoundaryArtifactsInTargetModel,
                                                             boolean headReplaceFromPredecessor)
  {
    if (headReplaceFromPredecessor)
    {
      return TempModelArtifactMappingCacheByAbstractionLink.create(coreBoundaryArtifactsInTempModel,
                                                                   coreBoundaryArtifactsInTargetModel);
    } else
    {
      return TempModelArtifactMappingCacheByTypeUUID.create(coreBoundaryArtifactsInTempModel,
                                                            coreBoundaryArtifactsInTargetModel);
    }
  }

  /**
   * Target X with the single mapping to temp Y is stored both ways only if Y maps back to X alone.
   * If Y also maps back to X2, or X has two mappings, X goes to the multi-matched set instead.
   */
  private void evaluateDirectMatches(ITempModelArtifactMappingCache mappingCache,
                                     MDFObject artifactInTarget,
                                     Collection<TempModelArtifactMapping> tempModelArtifactMappings)
  {
    if (tempModelArtifactMappings.size() == 1)
    {
      TempModelArtifactMapping tempModelArtifact =
          tempModelArtifactMappings.iterator().next();
      if (mappingCache.getMappedArtifactsInTarget(tempModelArtifact.getMappedArtifact()).size() == 1)
      {
        _newInstance._targetArtifactToTempArtifact.put(artifactInTarget,
                                                       tempModelArtifact);
        _newInstance._tempArtifactToTargetArtifact.put(tempModelArtifact.getMappedArtifact(),
                                                       artifactInTarget);
      } else
      {
        _newInstance._artifactsInTargetWithMultipleMatches.add(artifactInTarget);
      }
    } else
    {
      _newInstance._artifactsInTargetWithMultipleMatches.add(artifactInTarget);
    }
  }

  /**
   * Each mapping whose temp artifact has a different XMIID than the checked artifact is looked at.
   * The temp element carrying the checked artifact's XMIID is then looked up. If that element is
   * not a core boundary temp artifact, the checked artifact becomes a corrupt type-of. Otherwise,
   * only when replacing from a predecessor, the pair is recorded as a corrupt abstraction: the
   * target element with the mapped temp artifact's XMIID, and the checked artifact as its
   * concretization.
   */
  private void markCorruptedArtifacts(MDFObject artifactInTarget,
                                      String xmiidOfArtifactInTarget,
                                      Collection<TempModelArtifactMapping> tempModelArtifactMappings)
  {
    for (TempModelArtifactMapping mapping : tempModelArtifactMappings)
    {
      MDFObject mappedArtifactInTemp = mapping.getMappedArtifact();
      if (!xmiidOfArtifactInTarget.equals(mappedArtifactInTemp.getXMIID()))
      {
        MDFOutermostPackage tempOutermostPackage =
            mappedArtifactInTemp.mdfGetOutermostPackage();
        MDFObject faultyArtifact =
            tempOutermostPackage.getElementByXmiId(xmiidOfArtifactInTarget);
        if (!_coreBoundaryArtifactsInTempModel.contains(faultyArtifact))
        {
          _newInstance._corruptTypeOfs.add(artifactInTarget);
        } else if (_coreBoundaryArtifactsInTempModel.contains(faultyArtifact)
                   && _headReplaceFromPredecessor)
        {
          MDFObject abstraction =
              artifactInTarget.mdfGetOutermostPackage()
                  .getElementByXmiId(mappedArtifactInTemp.getXMIID());
          MDFObject concretization = artifactInTarget;
          _newInstance._corruptAbstractions.add(abstraction, concretization);
        }
      }
    }
  }

  /**
   * Candidates come from the type cache, which is given the current target-to-temp map; null means
   * there are none. Temp artifacts already claimed by a match are removed, and a pair is stored
   * only if exactly one candidate remains. Zero or several remaining candidates leave the artifact
   * unmatched, and it is not added to the multi-matched set.
   */
  private void findIndirectMatches(TempModelArtifactMappingCacheByType typeCache,
                                   Set<MDFObject> unmatchedArtifactsInTarget)
  {
    for (MDFObject artifactInTarget : unmatchedArtifactsInTarget)
    {
      Collection<TempModelArtifactMapping> mappings =
          typeCache.getAndRemoveStoArtifactsFromTempModel(artifactInTarget,
                                                          _newInstance._targetArtifactToTempArtifact);
      if (mappings != null)
      {
        mappings.removeIf((a) -> _newInstance._tempArtifactToTargetArtifact.keySet()
            .contains(a.getMappedArtifact()));
        if (mappings.size() == 1)
        {
          MDFObject tempModelArtifact =
              mappings.iterator().next().getMappedArtifact();
          _newInstance._targetArtifactToTempArtifact.put(artifactInTarget,
                                                         mappings.iterator()
                                                             .next());
          _newInstance._tempArtifactToTargetArtifact.put(tempModelArtifact,
                                                         artifactInTarget);
        }
      }
    }
  }

  /**
   * Holds the result of one build. The private constructor means only the enclosing creator fills
   * it, and the getters return the live collections.
   */
  public static class ReuseUnitTempModelArtifactMappingCache
  {
    private final Map<MDFObject, TempModelArtifactMapping> _targetArtifactToTempArtifact =
        new HashMap<>();
    /**
     * The inverse of the target-to-temp map, keyed by temp artifact. It is used to test whether a
     * temp artifact is already claimed.
     */
    private final Map<MDFObject, MDFObject> _tempArtifactToTargetArtifact =
        new HashMap<>();
    private final Set<MDFObject> _artifactsInTargetWithMultipleMatches =
        new HashSet<>();
    private final CorruptAbstractions _corruptAbstractions =
        new CorruptAbstractions();
    private final CorruptTypeOfs _corruptTypeOfs = new CorruptTypeOfs();

    private ReuseUnitTempModelArtifactMappingCache()
    {
    }

    /**
     * Returns null for a target artifact that has no unique match.
     */
    public TempModelArtifactMapping getTempModelArtifactMapping(MDFObject artifactInTarget)
    {
      return _targetArtifactToTempArtifact.get(artifactInTarget);
    }

    public Set<MDFObject> getMultiMatchedArtifacts()
    {
      return _artifactsInTargetWithMultipleMatches;
    }

    public CorruptAbstractions getCorruptAbstractions()
    {
      return _corruptAbstractions;
    }

    public CorruptTypeOfs getCorruptTypeOfs()
    {
      return _corruptTypeOfs;
    }
  }
}
