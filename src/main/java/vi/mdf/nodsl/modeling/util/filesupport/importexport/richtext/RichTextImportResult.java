package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import java.util.Collections;
import java.util.Set;

import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.AbstractExportImportResult;

/**
 * Represents result for import.
 */
public class RichTextImportResult extends AbstractExportImportResult<Object>
{
   /** {@inheritDoc} */
   @Override
   public Set<ZipError> getZipErrors()
   {
      // no zip errors for import
      return Collections.emptySet();
   }
}
