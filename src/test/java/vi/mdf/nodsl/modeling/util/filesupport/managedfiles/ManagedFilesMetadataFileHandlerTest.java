/*
 * Exercises the singleton handler that keeps, in a metadata file under the workspace, the cache
 * location of each managed-file kind per model path, plus the last opened model with its context
 * id. The tests call closeDocument between writes and reads so that later reads show what the file
 * holds, as the broken-file test makes visible. The singleton and its workspace file are shared by
 * all three tests, so what one test writes can be seen by the others.
 */
package vi.mdf.nodsl.modeling.util.filesupport.managedfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class ManagedFilesMetadataFileHandlerTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void cacheLocationsAndLastOpenModelPersistInTheWorkspace() throws Exception {
    ManagedFilesMetadataFileHandler handler = ManagedFilesMetadataFileHandler.getInstance();
    File workspace = new File(Platform.getInstanceLocation().getURL().toURI());
    // Both sides are made canonical so that different spellings of the same path still compare
    // equal.
    assertEquals(new File(workspace, "managedFiles/.metadata").getCanonicalFile(), handler.getMetadataFile().getCanonicalFile());

    handler.writeOpenModelUniquePath("models/a.mdfx", "ctx-1");
    String files = handler.getOrCreateManagedFileCacheLocation("models/a.mdfx", "files");
    String images = handler.getOrCreateManagedFileCacheLocation("models/a.mdfx", "images");
    assertNotEquals(files, images);
    // Asking again for the same model and kind returns the location made the first time, not a new
    // one.
    assertEquals(files, handler.getOrCreateManagedFileCacheLocation("models/a.mdfx", "files"));

    handler.closeDocument();
    assertEquals(Map.of("files", files, "images", images), handler.getManagedFileCacheLocations("models/a.mdfx"));
    assertEquals("models/a.mdfx", handler.getLastOpenModelUniquePath());
    assertEquals("ctx-1", handler.getLastOpenModelContextId());
    // A kind that was never requested yields null; only the OrCreate variant makes a new location.
    assertNull(handler.getManagedFileCacheLocation("models/a.mdfx", "unknown"));

    // Removing all cache locations clears the per-model mappings but, as the next asserts show,
    // keeps the last open model path.
    handler.removeAllManagedFileCacheLocations();
    handler.closeDocument();
    assertNull(handler.getManagedFileCacheLocations("models/a.mdfx"));
    assertEquals("models/a.mdfx", handler.getLastOpenModelUniquePath());
  }

  @Test
  void unreadableFileIsWrittenAfresh() throws Exception {
    ManagedFilesMetadataFileHandler handler = ManagedFilesMetadataFileHandler.getInstance();
    handler.getOrCreateManagedFileCacheLocation("models/b.mdfx", "files");
    // Overwriting the file with malformed XML stands for a damaged metadata file: after
    // closeDocument the handler reports no mappings, and the next write replaces the file with a
    // complete document that contains ManagedFilesDescription.
    Files.write(handler.getMetadataFile().toPath(), "<broken".getBytes(StandardCharsets.UTF_8));
    handler.closeDocument();

    assertNull(handler.getManagedFileCacheLocations("models/b.mdfx"));
    String location = handler.getOrCreateManagedFileCacheLocation("models/b.mdfx", "files");
    handler.closeDocument();
    assertEquals(Map.of("files", location), handler.getManagedFileCacheLocations("models/b.mdfx"));
    assertTrue(new String(Files.readAllBytes(handler.getMetadataFile().toPath()), StandardCharsets.UTF_8)
        .contains("ManagedFilesDescription"));
  }

  @Test
  void aModelWithoutMappingsHasNoCacheLocation() {
    // This relies on no test in the shared singleton having created mappings for
    // models/never.mdfx.
    assertNull(ManagedFilesMetadataFileHandler.getInstance().getManagedFileCacheLocation("models/never.mdfx", "files"));
  }
}
