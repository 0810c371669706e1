package vi.mdf.nodsl.modeling.util.filesupport;

import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFResource;
import aquintos.mdf.filesupport.filechange.ChangedFileData;
import aquintos.mdf.filesupport.validator.FileActionValidationResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileExportResult;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileImportResult;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextExportResult;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextImportResult;

/**
 * Printing of information on actions performed on Files or Rich Texts
 */
public interface IFileActionsInfoViewPrinter
{

    /**
     * No-op printer that FileActionsInfoViewPrinterRegistry returns when no printer service is
     * registered. Callers can therefore always call a printer method without a null check. Every
     * method here ignores its arguments, so null or empty collections, statuses and results are
     * accepted and nothing is shown or stored. Calling resetShowFileActionQuestionWithToggle on it
     * changes no state either. As a field of an interface it is implicitly public, static and
     * final, so it is one shared instance. The anonymous class has to implement every abstract
     * method of this interface. A method added to the interface without a default body must also
     * get an empty body here, or this field no longer compiles. Both overloads of
     * printDownloadResult and of printLocalExportResultInvalidPathSegments are implemented
     * separately and do nothing.
     */
    static IFileActionsInfoViewPrinter DEFAULT = new IFileActionsInfoViewPrinter()
    {

        /** Do nothing */
        @Override
        public void printInformationReUsedFileOutOfSync(final Collection<ChangedFileData> status)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printInformationNotExistingFiles(final Collection<ChangedFileData> set)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printInformationCanExecuteAction(final FileActionValidationResult result)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printDownloadResult(final Set<IMDFResource> resosurces, final boolean isNegativeResult)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void resetShowFileActionQuestionWithToggle()
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printFileImportResult(final FileImportResult result)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printLocalExportResult(final Set<IFileResource> resources)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printRichTextRepairResult(final Set<MDFObject> repairedRichTextOwners)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printLocallyDeletedCachedFileResut(final MultiStatus status)
        {
            // no printing
        }


        /** Do nothing */
        @Override
        public void printLocalExportResultInvalidPathSegments(final Set<MDFObject> invlaidPathSegments)
        {
            // no printing
        }


        // Overload with the export path. The path is ignored in the same way as the other
        // arguments, so null is accepted.
        @Override
        public void printLocalExportResultInvalidPathSegments(final Set<MDFObject> invlaidPathSegments, final String exportPath)
        {
            // no printing

        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void printRichTextImportResult(final RichTextImportResult result)
        {
            // no printing
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void mergeAndPrintExportResults(final RichTextExportResult richTextExportResult, final FileExportResult fileExportResult)
        {
            // no printing
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void printOnMergeError(final Map<MDFObject, Map<AttributeKey, MDFRichText>> owner2RichTexts)
        {
            // no printing
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void printDownloadResult(final IStatus status)
        {
            // no printing
        }

    };


    /**
     * @param statuses
     *            List with already informed IFileResources and the corresponding status
     */
    void printInformationReUsedFileOutOfSync(Collection<ChangedFileData> statuses);


    /**
     * @param notExistingFiles
     *            the files which do not exist
     */
    void printInformationNotExistingFiles(Collection<ChangedFileData> notExistingFiles);


    /**
     * Prints whether a file action can be executed.
     */
    void printInformationCanExecuteAction(FileActionValidationResult result);


    /**
     * @param downloadResults
     * @param isNegativeResult
     *            <code>true</code> if result printed contains mostly negative results.
     */
    void printDownloadResult(Set<IMDFResource> downloadResults, boolean isNegativeResult);


    /**
     * @param downloadResult
     */
    void printDownloadResult(IStatus downloadResult);


    /**
     * Resets the "show file action" question with toggle prompt.
     */
    void resetShowFileActionQuestionWithToggle();


    /**
     * Prints additional information about file import to the user.
     * 
     * @param importResult
     *            information from the import is passed in this parameter
     */
    void printFileImportResult(FileImportResult importResult);


    /**
     * print information about the local file export
     * 
     * @param exportedFiles
     *            new local files
     */
    void printLocalExportResult(Set<IFileResource> exportedFiles);


    /**
     * print information about repaired rich texts
     * 
     * @param repairedRichTextOwners
     *            owners of the repaired rich texts
     */
    void printRichTextRepairResult(Set<MDFObject> repairedRichTextOwners);


    /**
     * print information of locally deleted cache files for files removed from cgkp
     * 
     * @param result
     *            holding which file could not be deleted
     */
    void printLocallyDeletedCachedFileResut(MultiStatus result);


    /**
     * The export failed completely because important path segments were missing (e.g., attributes from which the object name is derived are not set).
     * 
     * @param invlaidPathSegments
     *            the objects missing information
     */
    void printLocalExportResultInvalidPathSegments(Set<MDFObject> invlaidPathSegments);


    /**
     * The export failed completely because important path segments were missing (e.g., attributes from which the object name is derived are not set).
     * 
     * @param invlaidPathSegments
     *            the objects missing information
     */
    void printLocalExportResultInvalidPathSegments(Set<MDFObject> invlaidPathSegments, String exportPath);


    /**
     * Prints information about a rich text import.
     */
    void printRichTextImportResult(RichTextImportResult importResult);


    /**
     * Prints information about rich texts which could not be merged.
     */
    void printOnMergeError(Map<MDFObject, Map<AttributeKey, MDFRichText>> mdfObjectAttributes2MDFRichTexts);


    /**
     * Merges the rich text and file export results and prints them.
     */
    void mergeAndPrintExportResults(RichTextExportResult richTextExportResult, FileExportResult fileExportResult);

}
