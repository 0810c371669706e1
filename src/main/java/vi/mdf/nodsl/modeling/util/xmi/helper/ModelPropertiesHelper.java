package vi.mdf.nodsl.modeling.util.xmi.helper;

import aquintos.log.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class provides for export of model properties.
 * 
 */
public class ModelPropertiesHelper
{
   /**
    * Properties accumulate across calls to addProperties. A later set overrides earlier values for
    * the same key.
    */
   private Properties _modelProperties = new Properties();

   /**
    * Adds model properties to the collected properties.
    * 
    * @param properties
    *           properties to be written into the model container
    */
   public void addProperties(Properties properties)
   {
      if (properties != null)
      {
         _modelProperties.putAll(properties);
      }
   }

   /**
    * Writes the model properties into a <b>given</b> ZIP archive.
    * 
    * @param zipOutputArchive The resulting model archive.
    * @param entriesToRemove  Data about added files that should be removed from the archive due to an error.
    */
   public void  writeProperties(ZipOutputStream zipOutputArchive, List<String> entriesToRemove)
   {
      // With no properties collected, no "model.properties" entry is written at all.
      if (!_modelProperties.isEmpty())
      {
         try
         {
            ZipEntry zipEntry = new ZipEntry("model.properties");
            zipOutputArchive.putNextEntry(zipEntry);
            BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(zipOutputArchive, StandardCharsets.UTF_8));
            // Properties.store writes the given comment line and a timestamp comment before the
            // escaped key/value lines.
            _modelProperties.store(bwriter, "model.properties");
            // The same rule as for the DB infos applies: flush, but do not close, since closing
            // would close the archive stream.
            bwriter.flush();
            zipOutputArchive.closeEntry();
         }
         catch (IOException e)
         {
            Log.logException("Problem writing properties in file", e);
            // The entry may be incomplete, so it is reported to the caller for removal.
            entriesToRemove.add("model.properties");
         }
      }
   }
}
