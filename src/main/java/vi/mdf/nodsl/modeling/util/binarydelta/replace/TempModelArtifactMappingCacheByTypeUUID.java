/*
 * Groups temp model artifacts and target artifacts by object type UUID, so that every artifact
 * with the same type UUID counts as a partner candidate. create fills both maps once from the
 * given collections. The two lookups then read the map for the other side, using the type UUID of
 * the argument. Temp artifacts are wrapped as DIRECT mappings.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.MultiValueMap;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * This class caches artifacts in the temp model, as well as partner artifacts in
 * the to be replaced reuse unit. As criteria for it to be a partner candidate the
 * object UUID (not S(T)O) is used.
 */
public class TempModelArtifactMappingCacheByTypeUUID implements ITempModelArtifactMappingCache
{
   /**
    * Several temp artifacts with the same type UUID all collect under one key.
    */
   private final MultiValueMap<String, TempModelArtifactMapping> _typeUUID2TempModelArtifactMappings = new MultiValueMap<String, TempModelArtifactMapping>();
   private final MultiValueMap<String, MDFObject> _typeUUID2ArtifactsInTarget = new MultiValueMap<String, MDFObject>();

   /**
    * Private so that instances only come from create, which always fills both maps.
    */
   private TempModelArtifactMappingCacheByTypeUUID()
   {

   }

   public static ITempModelArtifactMappingCache create(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                                       Collection<MDFObject> coreBoundaryArtifactsInTargetModel)
   {
      TempModelArtifactMappingCacheByTypeUUID newInstance = new TempModelArtifactMappingCacheByTypeUUID();
      newInstance.initializeCache(coreBoundaryArtifactsInTempModel, coreBoundaryArtifactsInTargetModel);
      return newInstance;
   }

   private void initializeCache(Collection<MDFObject> coreBoundaryArtifactsInTempModel,
                                Collection<MDFObject> coreBoundaryArtifactsInTargetModel)
   {
      for (MDFObject artifactInTemp : coreBoundaryArtifactsInTempModel)
      {
         _typeUUID2TempModelArtifactMappings.put(artifactInTemp.mdfGetTypeUUID(), new TempModelArtifactMapping(artifactInTemp, TempModelArtifactMapping.MappingType.DIRECT));
      }

      for (MDFObject artifactInTarget : coreBoundaryArtifactsInTargetModel)
      {
         _typeUUID2ArtifactsInTarget.put(artifactInTarget.mdfGetTypeUUID(), artifactInTarget);
      }

   }

   @Override
   public Collection<TempModelArtifactMapping> getMappedTempModelArtifactMappings(MDFObject artifactInTarget)
   {
      // The argument counts only through its type UUID: a target artifact with type UUID U gets
      // every temp mapping stored under U, so there may be several candidates.
      return _typeUUID2TempModelArtifactMappings.get(artifactInTarget.mdfGetTypeUUID());
   }

   @Override
   public Collection<MDFObject> getMappedArtifactsInTarget(MDFObject artifactInTemp)
   {
      // Mirror of the method above, reading the target-side map by the temp artifact's type UUID.
      return _typeUUID2ArtifactsInTarget.get(artifactInTemp.mdfGetTypeUUID());
   }
}
