/*
 * Pairs artifacts of a temp model with artifacts of a target model through abstraction links,
 * keeping lookups in both directions. create builds an index from each abstraction's XMI ID to the
 * target artifacts that own it. It then looks up each temp artifact by its own XMI ID. A pair is
 * kept only when both objects report the same type UUID. The cache is fully filled inside create
 * and is only read afterwards.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.log.Log;
import aquintos.utilities.collections.MultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * This cache for mappings between artifacts in the temp model and artifacts in the target model
 * does all mappings based on abstraction links. So this implies that there have to be abstraction
 * links between artifacts for a successful mapping.
 */
public class TempModelArtifactMappingCacheByAbstractionLink implements ITempModelArtifactMappingCache
{
   /**
    * Target artifact to its DIRECT mappings; being a set map, one temp artifact maps to a target
    * at most once.
    */
   private final MultiValueSetMap<MDFObject, TempModelArtifactMapping> _artifactInTarget2TempModelArtifactMappings = new MultiValueSetMap<MDFObject, TempModelArtifactMapping>();
   /**
    * Reverse direction of the map above, filled in the same step, so the two maps always hold the
    * same pairs.
    */
   private final MultiValueSetMap<MDFObject, MDFObject> _artifactInTemp2ArtifactsInTarget = new MultiValueSetMap<MDFObject, MDFObject>();

   /**
    * Private so that instances only come from create, which always runs initializeCache.
    */
   private TempModelArtifactMappingCacheByAbstractionLink()
   {
   }

   public static ITempModelArtifactMappingCache create(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                                       Collection<MDFObject> coreBoundaryArtifactsInTargetModel)
   {
      TempModelArtifactMappingCacheByAbstractionLink newInstance = new TempModelArtifactMappingCacheByAbstractionLink();
      newInstance.initializeCache(coreBoundaryArtifactsInTempModel, coreBoundaryArtifactsInTargetModel);
      return newInstance;
   }

   private void initializeCache(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                Collection<MDFObject> coreBoundaryArtifactsInTargetModel)
   {
      // One XMI ID can point to several target artifacts when they share an abstraction.
      MultiValueMap<String, MDFObject> xmiidOfAbstractionToPartnerInTarget = new MultiValueMap<String, MDFObject>();

      for (MDFObject artifactInTarget : coreBoundaryArtifactsInTargetModel)
      {
         Collection<MDFObject> abstractions = artifactInTarget.mdfGetAbstractions();
         for (MDFObject abstraction : abstractions)
         {
            xmiidOfAbstractionToPartnerInTarget.put(abstraction.mdfGetXMIID(), artifactInTarget);
         }
      }


      for (MDFObject artifactInTemp : coreBoundaryArtifactsInTempModel)
      {
         String tempObjectUUID = artifactInTemp.mdfGetTypeUUID();
         // The temp artifact's own XMI ID is the key: a target artifact is a candidate when one of
         // its abstractions has that XMI ID.
         List<MDFObject> artifactsInTarget = (List<MDFObject>) xmiidOfAbstractionToPartnerInTarget.get(artifactInTemp.getXMIID());
         for (MDFObject mdfObject : artifactsInTarget)
         {
            // Example: temp artifact T and target artifacts A and B share the XMI ID; only those
            // whose type UUID equals T's are stored, and any other is just logged.
            if (tempObjectUUID.equals(mdfObject.mdfGetTypeUUID()))
            {
               _artifactInTarget2TempModelArtifactMappings.put(mdfObject, new TempModelArtifactMapping(artifactInTemp, TempModelArtifactMapping.MappingType.DIRECT));
               _artifactInTemp2ArtifactsInTarget.put(artifactInTemp, mdfObject);
            }
            else
            {
               Log.logInfoText("TEMP TO TARGET MAPPING - Tried to Map Artifacts By Abstraction Link, but with Different Object UUIDs" +
                               "| 1st Object: " + artifactInTemp.getUUID() + "/" + artifactInTemp.getXMIID() + " 2nd Object:" + mdfObject.getUUID() + "/" + mdfObject.getXMIID());
            }
         }
      }
   }


   @Override
   public Collection<TempModelArtifactMapping> getMappedTempModelArtifactMappings(MDFObject artifactInTarget)
   {
      // Returns the mappings stored for this exact target object; the argument is not looked up by
      // type or ID.
      return _artifactInTarget2TempModelArtifactMappings.get(artifactInTarget);
   }

   @Override
   public Set<MDFObject> getMappedArtifactsInTarget(MDFObject artifactInTemp)
   {
      return (Set<MDFObject>) _artifactInTemp2ArtifactsInTarget.get(artifactInTemp);
   }
}
