/*
 * Forwards each file, rich-text and file-location call to the file manager of the outermost
 * package that the argument belongs to, found by the private of(...) helpers. A batch with no
 * entries returns an empty collection, an OK status or an empty DownloadResult without looking up
 * any manager, so an empty batch does not fail even when no workspace exists. File-location
 * queries go through that manager's own getFileLocationManager(). Checksums go to static
 * FileManager helpers and need no package at all.
 */
package host.model;

import aquintos.mdf.filesupport.DownloadResult;
import aquintos.mdf.filesupport.GetFilesEnvironment;
import aquintos.mdf.filesupport.GetRichTextEnvironment;
import aquintos.mdf.filesupport.IFileLocationManager;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.PutFilesEnvironment;
import aquintos.mdf.filesupport.filechange.CheckForNewerDocumentsEnvironment;
import aquintos.mdf.filesupport.richtext.IRichTextResource;
import aquintos.mdf.filesupport.richtext.StorableRichText;
import aquintos.utilities.status.ResultStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.richtext.PutRichTextsEnvironment;
import vi.mdf.nodsl.modeling.richtext.RichTextData;
import vi.mdf.nodsl.modeling.richtext.RichTextToOwnerToAttributeMapping;
import vi.status.nodsl.base.IResultStatus;

/**
 * Part of the stand-in host's in-memory repository: the file manager service "FileManager",
 * registered as an OSGi component as the host registers its file managers. Each call goes to the
 * {@link FileManager} of the outermost package its files, objects or rich texts belong to (for a
 * batch, that of the first one, as the bundle's callers pick it); a package without a workspace
 * has none, and a call for it fails.
 */
@Component(service = IMDFFileManager.class)
public class FileManagerService implements IMDFFileManager, IFileLocationManager {

  @Override
  public String getId() {
    return "FileManager"; //$NON-NLS-1$
  }

  private static IMDFFileManager of(MDFOutermostPackage outermostPackage) {
    IMDFFileManager manager = outermostPackage == null ? null : outermostPackage.getFileManager();
    if (manager == null) {
      throw new IllegalStateException("No file manager: the outermost package has no workspace"); //$NON-NLS-1$
    }
    return manager;
  }

  private static IMDFFileManager of(MDFObject object) {
    return of(object.mdfGetOutermostPackage());
  }

  private static IMDFFileManager of(MDFRichText richText) {
    return of(richText.getOutermostPackage());
  }

  @Override
  public IFileLocationManager getFileLocationManager() {
    return this;
  }

  /** The model initialisation makes no difference here. */
  @Override
  public MDFAutoCloseable execWithEnabledModelInit() {
    return () -> {
    };
  }

  @Override
  public String calculateChecksum(File file) {
    return FileManager.checksum(file);
  }

  @Override
  public boolean compareChecksum(String checkSum1, String checkSum2) {
    return FileManager.sameChecksum(checkSum1, checkSum2);
  }

  @Override
  public boolean isManagedFile(MDFFile file) {
    return of(file).isManagedFile(file);
  }

  @Override
  public boolean isManagedFilesDefinition(MDFFile file) {
    return of(file).isManagedFilesDefinition(file);
  }

  @Override
  public boolean isManagedFilesWorkspaceDefiniton(MDFFile file) {
    return of(file).isManagedFilesWorkspaceDefiniton(file);
  }

  @Override
  public boolean isModelImExportConfigurationFile(MDFFile file) {
    return of(file).isModelImExportConfigurationFile(file);
  }

  @Override
  public boolean isConfigFile(MDFFile file) {
    return of(file).isConfigFile(file);
  }

  @Override
  public Collection<MDFFile> getRelatedMdfFiles(List<MDFObject> mdfObjects) {
    return mdfObjects.isEmpty() ? new LinkedHashSet<>() : of(mdfObjects.get(0)).getRelatedMdfFiles(mdfObjects);
  }

  @Override
  public Collection<IFileResource> getRelatedFileResources(List<MDFObject> mdfObjects) {
    return mdfObjects.isEmpty() ? new ArrayList<>() : of(mdfObjects.get(0)).getRelatedFileResources(mdfObjects);
  }

  @Override
  public IFileResource getResourceFromDirectory(MDFFile file, IPath directory) {
    return of(file).getResourceFromDirectory(file, directory);
  }

  @Override
  public IResultStatus<DownloadResult> getFiles(GetFilesEnvironment environment, IProgressMonitor monitor) {
    Iterator<IFileResource> resources = environment.getResources().iterator();
    return resources.hasNext() ? of(resources.next().getMDFFile()).getFiles(environment, monitor)
        : ResultStatus.createOK(new DownloadResult());
  }

  @Override
  public IStatus putFiles(PutFilesEnvironment environment, IProgressMonitor monitor) {
    Iterator<IFileResource> resources = environment.getResourcesToStore().keySet().iterator();
    return resources.hasNext() ? of(resources.next().getMDFFile()).putFiles(environment, monitor) : Status.OK_STATUS;
  }

  /** The local copies are the newest documents: nobody else changes the repository. */
  @Override
  public void checkForNewerDocumentsAvailable(CheckForNewerDocumentsEnvironment environment, IProgressMonitor monitor) {
    // nothing is newer
  }

  @Override
  public IRichTextResource getResource(MDFRichText richText) {
    return of(richText).getResource(richText);
  }

  @Override
  public IStatus getRichTexts(GetRichTextEnvironment environment, IProgressMonitor monitor) {
    Iterator<IRichTextResource> resources = environment.getResources().iterator();
    return resources.hasNext() ? of(resources.next().getRichText()).getRichTexts(environment, monitor) : Status.OK_STATUS;
  }

  @Override
  public IResultStatus<String> loadRichTextContent(IRichTextResource resource) {
    return of(resource.getRichText()).loadRichTextContent(resource);
  }

  @Override
  public IStatus putRichTexts(PutRichTextsEnvironment environment, IProgressMonitor monitor) {
    Iterator<StorableRichText> richTexts = environment.getRichTexts().iterator();
    return richTexts.hasNext() ? of(richTexts.next().getRichText()).putRichTexts(environment, monitor) : Status.OK_STATUS;
  }

  @Override
  public RichTextData readRichTextData(MDFRichText richText, boolean loadContent, IProgressMonitor monitor) {
    return of(richText).readRichTextData(richText, loadContent, monitor);
  }

  @Override
  public RichTextData restoreRichTextFromPlainText(MDFRichText richText, boolean store, boolean updateOwner,
      RichTextToOwnerToAttributeMapping richTextToOwnerToAttributeMapping) {
    return of(richText).restoreRichTextFromPlainText(richText, store, updateOwner, richTextToOwnerToAttributeMapping);
  }

  // ---- file locations

  @Override
  public IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath root) {
    return of(file).getFileLocationManager().getFileDirectoryInDefaultFilesWorkspace(file, create, root);
  }

  @Override
  public IPath getRootFilesDirectoryInWorkspaceForBackup(MDFOutermostPackage outermostPackage, long pvSuccNumberForFiles) {
    return of(outermostPackage).getFileLocationManager().getRootFilesDirectoryInWorkspaceForBackup(outermostPackage,
        pvSuccNumberForFiles);
  }

  @Override
  public String getDirectoryForImExportConfigurationFile(MDFFile file) {
    return of(file).getFileLocationManager().getDirectoryForImExportConfigurationFile(file);
  }

  @Override
  public String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file) {
    return of(file).getFileLocationManager().getDirectoryForManagedFileWithoutWorkspaceDefinition(file);
  }
}
