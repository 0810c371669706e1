package aquintos.mdf.filesupport;

import aquintos.mdf.filesupport.filechange.CheckForNewerDocumentsEnvironment;
import aquintos.mdf.filesupport.richtext.IRichTextResource;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.richtext.PutRichTextsEnvironment;
import vi.mdf.nodsl.modeling.richtext.RichTextData;
import vi.mdf.nodsl.modeling.richtext.RichTextToOwnerToAttributeMapping;
import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's file manager (an OSGi service): stores and fetches the managed files
 * and rich texts of a model in its repository and knows their local copies.
 */
public interface IMDFFileManager {

  /** First character of the file id of a file or rich text not yet committed. */
  String NON_COMMITED_FILEID_PREFIX = "+"; //$NON-NLS-1$

  /** The one-character prefix older versions used for {@link #NON_COMMITED_FILEID_PREFIX}. */
  String OLD_NON_COMMITED_FILEID_PREFIX = "-"; //$NON-NLS-1$

  /** The id the manager is registered under. */
  String getId();

  IFileLocationManager getFileLocationManager();

  /** Switches the model initialisation mode on until the result is closed. */
  MDFAutoCloseable execWithEnabledModelInit();

  String calculateChecksum(File file);

  boolean compareChecksum(String checkSum1, String checkSum2);

  boolean isManagedFile(MDFFile file);

  boolean isManagedFilesDefinition(MDFFile file);

  boolean isManagedFilesWorkspaceDefiniton(MDFFile file);

  boolean isModelImExportConfigurationFile(MDFFile file);

  boolean isConfigFile(MDFFile file);

  /** The file objects below the given objects. */
  Collection<MDFFile> getRelatedMdfFiles(List<MDFObject> mdfObjects);

  /** The file resources below the given objects. */
  Collection<IFileResource> getRelatedFileResources(List<MDFObject> mdfObjects);

  /** The resource of the file with its local copy in the given directory. */
  IFileResource getResourceFromDirectory(MDFFile file, IPath directory);

  IResultStatus<DownloadResult> getFiles(GetFilesEnvironment environment, IProgressMonitor monitor);

  IStatus putFiles(PutFilesEnvironment environment, IProgressMonitor monitor);

  /** Marks the files that have newer documents in the repository or locally. */
  void checkForNewerDocumentsAvailable(CheckForNewerDocumentsEnvironment environment, IProgressMonitor monitor);

  IRichTextResource getResource(MDFRichText richText);

  IStatus getRichTexts(GetRichTextEnvironment environment, IProgressMonitor monitor);

  IResultStatus<String> loadRichTextContent(IRichTextResource resource);

  IStatus putRichTexts(PutRichTextsEnvironment environment, IProgressMonitor monitor);

  /** The stored data of the rich text, or null if there is none. */
  RichTextData readRichTextData(MDFRichText richText, boolean loadContent, IProgressMonitor monitor);

  /** Rebuilds the rich text from its plain text in the owner's attribute. */
  RichTextData restoreRichTextFromPlainText(MDFRichText richText, boolean store, boolean updateOwner,
      RichTextToOwnerToAttributeMapping richTextToOwnerToAttributeMapping);
}
