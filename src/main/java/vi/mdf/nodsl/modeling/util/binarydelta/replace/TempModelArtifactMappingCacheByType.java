package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.structuredtypeof.STOUtility;

/**
 * Cache for finding mappings between artifacts in the old target model and the new temp model. All
 * mappings are done using the STO checker facade, thus implying that there have to be STO's in the
 * model for a successful mapping.
 */
public class TempModelArtifactMappingCacheByType
{

   /**
    * Keyed by the STO type of a temp artifact or of any of its descendants. Every value is a TYPE
    * mapping.
    */
   private MultiValueSetMap<MDFObject, TempModelArtifactMapping> _type2TempModelArtifacts = new MultiValueSetMap<MDFObject, TempModelArtifactMapping>();
   private IStructuredTypeOfCheckerFacade _structuredTypeOfCheckerFacade;

   private TempModelArtifactMappingCacheByType(IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade)
   {
      _structuredTypeOfCheckerFacade = structuredTypeOfCheckerFacade;
   }

   /**
    * Static factory method for <code>TempModelArtifactMappingCacheByType</code>.
    *
    * @param structuredTypeOfCheckerFacade the STO checker facade used for all mapping operations
    * @param tempObjects the temp model artifacts to create the STO mappings for
    * @return a configured <code>TempModelArtifactMappingCacheByType</code>
    */
   public static TempModelArtifactMappingCacheByType create(IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade,
                                                            Collection<MDFObject> tempObjects)
   {
      TempModelArtifactMappingCacheByType newInstance = new TempModelArtifactMappingCacheByType(structuredTypeOfCheckerFacade);

      for (MDFObject mdfObject : tempObjects)
      {
         newInstance.createTypeMappingsForArtifact(mdfObject);
      }

      return newInstance;
   }

   private void createTypeMappingsForArtifact(MDFObject tempArtifact)
   {
      MDFObject type = _structuredTypeOfCheckerFacade.getType(tempArtifact, false);
      // A temp artifact without a type is skipped along with its whole subtree, even if
      // descendants have types of their own.
      if (type != null)
      {
         _type2TempModelArtifacts.put(type, new TempModelArtifactMapping(tempArtifact, TempModelArtifactMapping.MappingType.TYPE));
         // skip(1) drops the root, which was added just above. Each descendant is keyed by its own
         // type, not the root's.
         tempArtifact.subtree().skip(1).forEach(child ->
         {
            MDFObject directType = _structuredTypeOfCheckerFacade.getType(child, false);
            if (directType != null)
            {
               _type2TempModelArtifacts.put(directType, new TempModelArtifactMapping(child, TempModelArtifactMapping.MappingType.TYPE));
            }
         });
      }
   }


   /**
    * @param artifactInTarget the artifact in the target model for which stuff from the temp model
    *           has to be found
    * @return all artifacts in the temp model that have their type being the structured type of the
    *         input artifact. The returned artifacts are removed from cache and will not be returned
    *         with other calls to this method.
    */
   public Collection<TempModelArtifactMapping> getAndRemoveStoArtifactsFromTempModel(MDFObject artifactInTarget,
                                                                                     Map<MDFObject, TempModelArtifactMapping> artifactInTarget2TempMapping)
   {
      MDFObject type = _structuredTypeOfCheckerFacade.getType(artifactInTarget, false);
      if (type != null)
      {
         // Only resolve when the target artifact is not an STO child, or when its type is an STO
         // child as well.
         if (!STOUtility.isSTOChild(artifactInTarget) || STOUtility.isSTOChild(type))
         {
            // Two-step lookup. For example, target A has type T, and the caller's map holds T ->
            // mapping to T'. The result is the temp artifacts whose type is T', not T.
            TempModelArtifactMapping mapping = artifactInTarget2TempMapping.get(type);
            if (mapping != null)
            {
               MDFObject mappedType = mapping.getMappedArtifact();
               // Removed so each group is handed out once. A later target artifact resolving to
               // the same T' no longer receives these artifacts.
               return _type2TempModelArtifacts.remove(mappedType);
            }
            else
            {
               return Collections.emptyList();
            }
         }
      }
      return Collections.emptyList();
   }

}
