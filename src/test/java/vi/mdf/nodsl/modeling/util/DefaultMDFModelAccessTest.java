/*
 * Checks DefaultMDFModelAccess without a data store. Reuse detection and the version id of a new
 * reuse are derived from the model. Its file manager stores and fetches the files of a FileModel
 * in a temporary workspace.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.mdf.filesupport.FileStoreData;
import aquintos.mdf.filesupport.GetFilesEnvironment;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.PutFilesEnvironment;
import aquintos.uuid.ComposedUUID;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel;

class DefaultMDFModelAccessTest {

  @Test
  void reusagesAndTheVersionIdOfANewReuseComeFromTheModelWithoutAStore() {
    TestModel model = TestModel.create();
    DefaultMDFModelAccess<Object, MDFObject> access = new DefaultMDFModelAccess<>();
    // Before the reuse call, a has no reusages.
    assertFalse(access.hasReusages(model.a));

    model.pkg.reuse(model.a, model.root);

    assertTrue(access.hasReusages(model.a));
    assertFalse(access.hasReusages(model.b));
    ComposedUUID versionId = access.getNewVersionIdForPrepareForReusage(model.b, model.a);
    // The version id is expected as a dollar sign, b's type UUID and the suffix ~r1, compared as
    // an exact string.
    assertEquals("$" + model.b.mdfGetTypeUUID() + "~r1", versionId.toString());
    // Two separate access instances report different data store names.
    assertNotEquals(access.getLoginInfo().getDataStoreName(),
        new DefaultMDFModelAccess<Object, MDFObject>().getLoginInfo().getDataStoreName());
  }

  @Test
  void fileManagerOfTheAccessStoresAndFetchesTheFilesOfAPackage(@TempDir File workspace) throws IOException {
    FileModel model = FileModel.create(workspace);
    IMDFFileManager fileManager = new DefaultMDFModelAccess<Object, MDFObject>().getFileManager();

    IFileResource resource = model.doc.getFile();
    // The file is stored first, and then the local copy is deleted, so the get has to restore it;
    // reading hello afterwards shows that the content came back.
    assertTrue(fileManager.putFiles(new PutFilesEnvironment(Map.of(resource, new FileStoreData(null)), 5, false), null).isOK());
    Files.delete(FileModel.localCopy(model.doc).toPath());
    assertTrue(fileManager.getFiles(new GetFilesEnvironment(Set.of(model.doc.getFile())), null).isOK());

    assertEquals("hello", FileModel.read(model.doc));
  }
}
