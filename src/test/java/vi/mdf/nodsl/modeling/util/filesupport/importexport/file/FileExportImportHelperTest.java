/*
 * Checks the managed-file round trip through a zip. Stored files export into a zip and import into
 * a copy of the model in another workspace, where they can be stored and fetched again. Export
 * loads missing local copies from the repository and reports files the repository lacks. Import
 * resets the file attributes of files absent from the zip. Storing a new model replaces its
 * uncommitted file IDs with committed ones.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.novosoft.mdf.ext.MDFFile;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel.TDocument;
import vi.status.nodsl.base.IResultStatus;

class FileExportImportHelperTest {

  @TempDir
  File _dir;

  @Test
  void storedFilesExportIntoAZipAndImportIntoAnotherWorkspaceWhereTheyAreStored() throws Exception {
    FileModel source = FileModel.create(new File(_dir, "source"));
    // The document is stored under its uncommitted file ID from the fixture before anything is
    // exported.
    assertTrue(store(source.doc).isOK());
    File zip = new File(_dir, "files.zip");
    IResultStatus<FileExportResult> exported = export(zip, source.doc);
    assertTrue(exported.isOK());
    assertNull(exported.getResult().getException());

    // The copy has the same UUIDs, XMI-IDs and file ID but no local copy, so the content can only
    // come from the zip.
    FileModel target = source.copyTo(new File(_dir, "target"));
    // The import is limited to the folder, and the document comes along as its content.
    FileImportResult imported = FileExportImportHelper.importFiles(ImportFilesEnvironment.create().setInputFile(zip)
        .setOutermostPackage(target.pkg).setElementsToImport(List.of(target.folder)), new NullProgressMonitor());
    assertNull(imported.getException());
    assertEquals("hello", FileModel.read(target.doc));
    // Equal checksums show that the imported local copy has the same content.
    assertEquals(source.doc.mdfGetCheckSum(), target.doc.mdfGetCheckSum());

    String fileId = target.doc.mdfGetFileID();
    assertTrue(store(target.doc).isOK());
    // Storing the imported file keeps the file ID it already has.
    assertEquals(fileId, target.doc.mdfGetFileID());
    // With the local copy deleted, the fetch has to load the content from the repository.
    Files.delete(FileModel.localCopy(target.doc).toPath());
    assertTrue(target.doc.getFile().fetchLocalCopy().isOK());
    assertEquals("hello", FileModel.read(target.doc));
  }

  @Test
  void exportFetchesMissingLocalCopiesAndFailsForFilesTheRepositoryLacks() throws Exception {
    FileModel source = FileModel.create(new File(_dir, "source"));
    store(source.doc);
    // The content now exists only in the repository, and export has to fetch it.
    Files.delete(FileModel.localCopy(source.doc).toPath());
    File zip = new File(_dir, "files.zip");
    assertTrue(export(zip, source.doc).isOK());
    try (ZipFile zipFile = new ZipFile(zip)) {
      // Each file sits in the zip under a folder named by the helper, followed by the file name.
      ZipEntry entry = zipFile.getEntry(FileExportImportHelper.getFolderNameInZip(source.doc) + "/doc.txt");
      assertEquals("hello", new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
    }

    TDocument unstored = source.pkg.create(TDocument.class);
    unstored.mdfSetValue("name", "unstored.txt");
    // This file ID was never stored, so the repository has no content for it.
    unstored.mdfSetFileID("+unstored", source.pkg.getFileManager());
    IResultStatus<FileExportResult> failed = export(new File(_dir, "failed.zip"), source.doc, unstored);
    // One missing file makes the whole export not OK, while the stored document is still exported.
    assertFalse(failed.isOK());
    assertEquals(Set.of(unstored.getFile()), failed.getResult().getDownloadResult().getNotLoadedFiles());
  }

  @Test
  void importResetsTheFileAttributesOfFilesTheZipLacks() throws Exception {
    FileModel source = FileModel.create(new File(_dir, "source"));
    store(source.doc);
    File zip = new File(_dir, "other.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // The zip has only an unrelated entry, so the document finds no content in it.
      out.putNextEntry(new ZipEntry("unrelated/other.txt"));
    }

    FileModel target = source.copyTo(new File(_dir, "target"));
    FileImportResult imported = FileExportImportHelper.importFiles(ImportFilesEnvironment.create().setInputFile(zip)
        .setOutermostPackage(target.pkg).setFilesToImport(List.of(target.doc)), new NullProgressMonitor());

    assertEquals(Set.of(target.doc), imported.getFilesNotInZip().keySet());
    // With no content in the zip, the file ID is cleared and no local copy is written.
    assertNull(target.doc.mdfGetFileID());
    assertFalse(FileModel.localCopy(target.doc).exists());
  }

  @Test
  void storeForANewModelGivesItsFilesCommittedFileIds() throws Exception {
    FileModel model = FileModel.create(new File(_dir, "model"));
    // The fixture gave the document an uncommitted file ID with the prefix from the file manager.
    String uncommitted = model.doc.mdfGetFileID();

    assertTrue(FileExportImportHelper.storeImportedFilesInRepositoryForInitModel(model.pkg, new NullProgressMonitor()).isOK());

    // The committed ID differs from the old one and no longer starts with "+".
    assertFalse(model.doc.mdfGetFileID().equals(uncommitted) || model.doc.mdfGetFileID().startsWith("+"));
    Files.delete(FileModel.localCopy(model.doc).toPath());
    assertTrue(model.doc.getFile().fetchLocalCopy().isOK());
    assertEquals("hello", FileModel.read(model.doc));
  }

  private static IStatus store(MDFFile file) {
    // Stores while keeping the current file ID, with fresh import information and the flag off.
    return FileExportImportHelper.storeImportedFilesInRepositoryKeepFileId(List.of(file), file.mdfGetOutermostPackage(),
        new FilesImportInformation(), false, new NullProgressMonitor());
  }

  private static IResultStatus<FileExportResult> export(File zip, MDFFile... files) throws IOException {
    // Closing the stream in try-with-resources finishes the zip before the tests read it.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      return FileExportImportHelper.exportFiles(out,
          ExportFilesEnvironment.create().setFiles(List.of(files)).setOnlyManagedFiles(true), new NullProgressMonitor());
    }
  }
}
