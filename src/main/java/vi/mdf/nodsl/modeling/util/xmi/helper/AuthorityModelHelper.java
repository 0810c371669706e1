package vi.mdf.nodsl.modeling.util.xmi.helper;

import aquintos.utilities.Pair;
import aquintos.utilities.io.Zip64Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * This class provides for export of models together with their authority model.
 * 
 */
public class AuthorityModelHelper
{
   /**
    * Writes an authority model into a given ZIP archive.
    * 
    * @param authorityModelFile
    *           The file containing the model that is to be used as the authority model. The direct
    *           parent folder of the given file is not exported, the entry is stored relative to it.
    * @param pathOfModelFile
    *           The path of the model file. The authority model is only written if its path differs
    *           from this one.
    * @param zipOutputArchive
    *           The resulting model archive.
    * @param entriesToRemove
    *           Data about added files that should be removed from the archive due to an error.
    * @throws IOException
    *            In case of a problem with the archive.
    */
   public void writeAuthorityModelFile(final File authorityModelFile, final String pathOfModelFile,
         final ZipOutputStream zipOutputArchive, final List<String> entriesToRemove) throws IOException
   {
      // The authority model is skipped when it is absent, is not a regular file, or has exactly
      // the model file's absolute path. That last case keeps the model from being stored twice.
      // The comparison is a plain string match, so a different spelling of the same path still
      // gets written.
      if ((authorityModelFile != null) && authorityModelFile.isFile() && (pathOfModelFile != null)
            && !pathOfModelFile.equals(authorityModelFile.getAbsolutePath()))
      {
         // The +1 skips the separator after the parent folder. For example, parent "/work/models"
         // (12 characters) gives 13, so "/work/models/a.mdf" is stored as entry "a.mdf".
         final int lengthOfPathToParent = authorityModelFile.getAbsoluteFile().getParent().length() + 1;
         try
         {
            final List<Pair<File, Throwable>> errorFiles = new ArrayList<>();
            Zip64Util.addFileRecursively(zipOutputArchive, null, authorityModelFile, lengthOfPathToParent, null, null, errorFiles,
                  null);
            if (!errorFiles.isEmpty())
            {
               throw new IOException("Could not add authority model file " + authorityModelFile.getPath());
            }

         } catch (final IOException e)
         {
            // This rebuilds the entry name the archive would have used, with backslashes turned
            // into the forward slashes ZIP entry names use, so the caller can drop the partial
            // entry.
            final String entryName = authorityModelFile.getAbsolutePath().substring(lengthOfPathToParent).replace('\\', '/');
            entriesToRemove.add(entryName);
            // The entry is recorded for removal before rethrowing, so the caller sees both the
            // failure and what to clean up.
            throw e;
         }
      }
   }
}
