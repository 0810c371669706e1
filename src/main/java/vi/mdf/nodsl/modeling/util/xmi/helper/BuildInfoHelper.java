package vi.mdf.nodsl.modeling.util.xmi.helper;

import aquintos.log.Log;
import aquintos.utilities.io.Zip64Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipOutputStream;

/**
 * This class provides for export of models with the appendant build info.
 * 
 */
public class BuildInfoHelper
{

   /**
    * This stays null until a file is set, and no build info is written until then.
    */
   private File _buildInfo = null;

   /**
    * Specify the build info file that will be added to the model archive.
    * 
    * @param buildInfo
    *           file containing build info metadata
    */

   public void setBuildInfoFile(final File buildInfo)
   {
      _buildInfo = buildInfo;
   }

   /**
    * Writes the build info into a <b>given</b> ZIP archive.
    * 
    * @param zipOutputArchive
    *           The resulting model archive.
    */
   public void writeBuildInfo(final ZipOutputStream zipOutputArchive)
   {
      // A missing file is skipped silently.
      if ((_buildInfo != null) && _buildInfo.exists())
      {
         final int lengthOfPathToParent = _buildInfo.getAbsoluteFile().getParent().length() + 1;
         try
         {
            Zip64Util.addFileRecursively(zipOutputArchive, null, _buildInfo, lengthOfPathToParent, Collections.emptyList(), null);
         } catch (final IOException e)
         {
            // A failure is only logged and swallowed. Unlike the other helpers, nothing is added
            // to a removal list, so a partial entry may stay in the archive.
            Log.logException("Failed to add BuildInfo to " + zipOutputArchive, e);
         }
      }
   }

}
