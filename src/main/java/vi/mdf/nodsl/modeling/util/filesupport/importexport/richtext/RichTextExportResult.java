/*
 * Builds the export result's zip errors from the recorded pairs of file and throwable. Each pair
 * becomes a ZipError carrying the file's absolute path and the throwable's localized message.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import aquintos.utilities.Pair;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.AttributeKey;

import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.AbstractExportImportResult;

/**
 * Represents result for the export
 */
public class RichTextExportResult extends AbstractExportImportResult<Pair<AttributeKey, MDFObject>>
{
   /** {@inheritDoc} */
   @Override
   public Set<ZipError> getZipErrors()
   {
      final Set<ZipError> errors = new HashSet<>();
      for (final Pair<File, Throwable> pair : _zipErrors)
      {
         // The first ZipError argument is always null here, and both parts of each pair must be
         // non-null.
         errors.add(new ZipError(null, pair.getValue1().getAbsolutePath(), pair.getValue2().getLocalizedMessage()));
      }
      return errors;
   }
}
