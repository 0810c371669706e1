package vi.mdf.nodsl.modeling.util.xmi.helper;

import aquintos.log.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class provides for export of DB Infos.
 * 
 */
public class DBInfosHelper
{
   private String _dbInfos = null;

   /**
    * @param dbInfos
    *           the dbInfos to set
    */
   public void setDBInfos(final String dbInfos)
   {
      _dbInfos = dbInfos;
   }

   /**
    * Writes the DB Infos into a <b>given</b> ZIP archive.
    * 
    * @param zipOutputArchive
    *           The resulting model archive.
    * @param entriesToRemove
    *           Data about added files that should be removed from the archive due to an error.
    */

   public void writeDbInfos(final ZipOutputStream zipOutputArchive, final List<String> entriesToRemove)
   {
      // With no DB infos set, no entry is written. An empty string still produces an empty
      // "dbInfo.txt".
      if (_dbInfos == null)
      {
         return;
      }
      final ZipEntry entry = new ZipEntry("dbInfo.txt");
      try
      {
         zipOutputArchive.putNextEntry(entry);
         // The writer is never closed, because closing it would also close the shared archive
         // stream that later entries still need.
         final BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(zipOutputArchive, StandardCharsets.UTF_8));
         bwriter.write(_dbInfos);
         // Buffered text must be flushed into the current entry before closeEntry. Otherwise it is
         // lost or spills into the next entry.
         bwriter.flush();
         zipOutputArchive.closeEntry();
      } catch (final IOException e)
      {
         Log.logException("Problem writing DB Infos in File", e);
         // The entry may be half written, so it is handed to the caller for removal.
         entriesToRemove.add("dbInfo.txt");
      }
   }

}
