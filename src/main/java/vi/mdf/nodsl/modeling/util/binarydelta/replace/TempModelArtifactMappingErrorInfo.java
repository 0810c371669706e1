package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.Set;

/**
 * Class used by the temp model artifact mapping task to communicate error information back to the
 * caller that can be used to generate more detailed exception messages.
 */
public class TempModelArtifactMappingErrorInfo
{

   /**
    * Both values are stored as passed. The set is not copied, so later changes by the caller show
    * up in the error info.
    */
   private final String _baseObjectInTempModelXMIIDBeforeMatch;
   private final Set<String> _initialTempRootXMIIDs;

   public TempModelArtifactMappingErrorInfo(String baseObjectInTempModelXMIIDBeforeMatch,
                                            Set<String> initialTempRootXMIIDs)
   {
      _baseObjectInTempModelXMIIDBeforeMatch = baseObjectInTempModelXMIIDBeforeMatch;
      _initialTempRootXMIIDs = initialTempRootXMIIDs;
   }

   public String getBaseObjectInTempModelXMIIDBeforeMatch()
   {
      return _baseObjectInTempModelXMIIDBeforeMatch;
   }

   public Set<String> getInitialTempRootXMIIDs()
   {
      return _initialTempRootXMIIDs;
   }
}
