package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Helper class to indicate by which way the temp model artifact got the mapping.
 */
public class TempModelArtifactMapping
{
   /**
    * TYPE is set only by the type-based cache. DIRECT is set by the abstraction-link and type-UUID
    * caches.
    */
   public static enum MappingType
   {
      TYPE,
      DIRECT;
   }

   private MDFObject _mappedArtifact;
   private MappingType _mappingType;

   public TempModelArtifactMapping(MDFObject mappedArtifact, MappingType mappingType)
   {
      _mappedArtifact = mappedArtifact;
      _mappingType = mappingType;
   }

   public MDFObject getMappedArtifact()
   {
      return _mappedArtifact;
   }

   public MappingType getMappingType()
   {
      return _mappingType;
   }
}
