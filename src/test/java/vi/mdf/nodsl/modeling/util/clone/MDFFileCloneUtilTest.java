/*
 * Tests MDFFileCloneUtil's post-processing of cloned files. Each test clones the fixture's folder
 * into a temporary package with its own workspace directory. It keeps the clone environment that
 * the post-processing reads, and checks the content, UUID mapping and renaming that result.
 */
package vi.mdf.nodsl.modeling.util.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.uuid.UUIDFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.modeling.util.filesupport.FileModel;

/**
 * The folder of the shared file fixture (document doc.txt with the local copy "hello") is cloned
 * into a temporary package with a workspace of its own.
 */
class MDFFileCloneUtilTest {

  /**
   * A fresh directory per test holds both the original and the temporary workspace.
   */
  @TempDir
  Path dir;

  private FileModel m;

  private CloneEnvironment environment;

  private MDFFile docClone;

  @BeforeEach
  void cloneTheFolder() {
    m = FileModel.create(dir.resolve("original").toFile());
    OutermostPackage temp = new OutermostPackage(FileModel.METAMODEL, UUIDFactory.createUUID(), true);
    // A workspace of its own keeps the clones' files apart from the originals.
    temp.setWorkspaceDirectory(dir.resolve("temp").toFile());
    // The environment holds the map from original files to clones that the post-processing works
    // through.
    environment = (CloneEnvironment) MDFCloneUtil.cloneArtifactWithoutNeighborsToTemporaryOutermost(m.folder, temp,
        null, new NullProgressMonitor()).getResult().getValue2();
    docClone = (MDFFile) temp.getElementByXmiId(m.doc.getXMIID());
  }

  @Test
  void clonedFilesGetTheOriginalsContent() throws IOException {
    Map<String, String> newToOldUuids = new HashMap<>();
    // Collects the UUID changes: the clone's UUID maps to the original document's UUID.
    MDFFileCloneUtil.postProcessFilesAfterCloneCollectUuidChanges(environment, newToOldUuids);

    MDFFileCloneUtil.postProcessFilesAfterClone(environment);

    assertEquals(Map.of(docClone.getUUID(), m.doc.getUUID()), newToOldUuids);
    // Post-processing copied the original's content "hello" into the clone's file.
    assertEquals("hello", FileModel.read(docClone));
    // attached clones leave the environment's file map
    assertTrue(environment.getOriginalFileToClone().isEmpty());
  }

  @Test
  void aCloneMayBeRenamedAndKeepsItsOwnFileUnlessFilesOfTheSameNameMayBeDeleted() throws IOException {
    FileModel.write(docClone, "clone's own");
    // With false, an existing file of the clone is kept, so its own content survives.
    MDFFileCloneUtil.postProcessFilesAfterClone(environment, false);
    assertEquals("clone's own", FileModel.read(docClone));

    // Runs the setup again for a fresh clone and environment before the second case.
    cloneTheFolder();
    environment._originalFile2newFileName.put(m.doc, "renamed.txt");
    // With true, the clone takes the name from the rename map and the original's content replaces
    // the file of that name.
    MDFFileCloneUtil.postProcessFilesAfterClone(environment, true);
    assertEquals("renamed.txt", docClone.mdfGetName());
    assertEquals("hello", FileModel.read(docClone));
  }

  @Test
  void aCloneWithoutFileResourceIsLeftAlone() throws IOException {
    // A package without a workspace directory gives the clone no file resource.
    OutermostPackage noWorkspace = new OutermostPackage(FileModel.METAMODEL, UUIDFactory.createUUID(), true);
    CloneEnvironment env = (CloneEnvironment) MDFCloneUtil.cloneArtifactWithoutNeighborsToTemporaryOutermost(m.folder,
        noWorkspace, null, new NullProgressMonitor()).getResult().getValue2();

    MDFFileCloneUtil.postProcessFilesAfterClone(env);

    // The post-processing leaves the original's content untouched.
    assertEquals("hello", FileModel.read(m.doc));
  }
}
