/*
 * Moves the files of rich texts that were stored as separate files into the rich text database,
 * one zip entry at a time. Only entries tagged "richtextfile" are handled. Each entry name is
 * split at its first slash into the rich text UUID and a file name. A leading contentAsHTML
 * directory is stripped from the file name, and this is flagged as HTML content. Insert failures
 * are logged with the UUID.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import aquintos.log.Log;
import aquintos.utilities.io.IZipEntryHandler;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.zip.ZipEntry;

import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/**
 * Migrates zip entries of old file based rich texts into the rich text database.
 *
 */
public class OldFileBasedRichTextEntryHandler implements IZipEntryHandler
{
   public static final String HTML_CONTENT_DIRECTORY = "contentAsHTML";

   private final File _richTextDBDirectory;

   public OldFileBasedRichTextEntryHandler(File richTextDBDirectory)
   {
      _richTextDBDirectory = richTextDBDirectory;
   }

   @Override
   public Set<String> applicableEntrieIdentifier()
   {
      return Collections.singleton("richtextfile");
   }

   @Override
   public void handleEntry(ZipEntry zipEntry, InputStream inputStream)
   {
      handleZipEntry(zipEntry.getName(), inputStream);
   }

   private void handleZipEntry(String entryName, InputStream inputStream)
   {
      // Filter out html preview contents.
      if (entryName.contains("preeviewHTML/"))
      {
         // Preview HTML entries are skipped entirely and never stored.
         return;
      }

      // zip entry exemple value: 46029c1b-1882-4e7b-996e-cc394c5cfdef/contentAsHTML/contentAsHTML.html
      // or: 46029c1b-1882-4e7b-996e-cc394c5cfdef/46029c1b-1882-4e7b-996e-cc394c5cfdef_1.png
      int indexOfSlash = entryName.indexOf("/");
      // The name must contain a slash; without one, substring(0, -1) throws, and it does so
      // outside the try block.
      String richTextUUID = entryName.substring(0, indexOfSlash);
      String fileName = entryName.substring(indexOfSlash + 1);

      // if exists: extract html content dir
      int indexOfHTMLPreviewFileDir = fileName.indexOf(HTML_CONTENT_DIRECTORY);
      if (indexOfHTMLPreviewFileDir != -1)
      {
         // The +1 skips the slash after the directory name, e.g.
         // "contentAsHTML/contentAsHTML.html" gives index 0 and substring(14), which is
         // "contentAsHTML.html".
         fileName = fileName.substring(indexOfHTMLPreviewFileDir + HTML_CONTENT_DIRECTORY.length() + 1);
      }
      try
      {
         // The last argument is true only when the contentAsHTML directory was found in the name.
         MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(_richTextDBDirectory.getAbsolutePath(), richTextUUID,
               fileName, inputStream, indexOfHTMLPreviewFileDir != -1);
      }
      catch (Exception e)
      {
         Log.logException(
               "Could not migrate old file based rich text to db based one. UUID of richtext: " + richTextUUID, e);
      }
   }
}
