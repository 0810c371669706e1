/*
 * Checks the two steps of rich-text preloading. collectRichTextsToPreLoad picks from a mixed list
 * only the rich texts that the repository can supply and that are not cached locally, and
 * loadRichTexts then fetches them into the local database. One rich text is first stored in the
 * repository and referenced from a folder's note. The other entries are a note created locally, a
 * note on a deleted folder and a plain string, and all three must be skipped. Loading a rich text
 * the repository does not hold must fail.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aquintos.mdf.filesupport.richtext.StorableRichText;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel;
import vi.mdf.nodsl.modeling.util.filesupport.FileModel.TFolder;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextExportImportHelper;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

class RichTextPreLoadingUtilTest {

  @TempDir
  File _dir;

  @AfterEach
  void closeDatabases() {
    MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
  }

  @Test
  void loadableUncachedRichTextsOfTheGivenTreesAreLoadedIntoTheLocalDatabase() throws Exception {
    FileModel model = FileModel.create(new File(_dir, "workspace"));
    MDFRichText stored = MDFRichTextUtil.createMDFRichTextFromString("stored");
    stored.setOutermostPackage(model.pkg);
    // Storing through the import helper puts the rich text into the repository, keeping its file
    // id, so that it can be loaded later.
    assertTrue(RichTextExportImportHelper.storeImportedRichTextsInRepositoryKeepFileId(model.pkg,
        List.of(new StorableRichText(stored, AttributeKey.getOrCreate("note"), model.folder.getUUID())), false,
        new HashMap<>()).isOK());
    String uuid = stored.getUUID();
    // Points the folder's note at the stored rich text by its UUID, so that only the repository
    // holds its content.
    FileModel.note(model.folder, uuid + "|F1", true);
    TFolder cached = model.pkg.create(TFolder.class);
    // A note made here from a string is expected to count as already cached, so it must not be
    // collected.
    cached.mdfSetValue("note", MDFRichTextUtil.createMDFRichTextFromString("cached"));
    TFolder removed = model.pkg.create(TFolder.class);
    FileModel.note(removed, "rt-removed|F2", true);
    // After deletion the folder's note must be ignored, even though it still names a rich text.
    removed.refDelete();

    // The list mixes a live tree, a cached one, a deleted one and a non-model string; only the
    // stored UUID should survive.
    List<MDFRichText> toLoad = RichTextPreLoadingUtil.collectRichTextsToPreLoad(new NullProgressMonitor(),
        List.of(model.folder, cached, removed, "no model object"));

    assertEquals(List.of(uuid), toLoad.stream().map(MDFRichText::getUUID).collect(Collectors.toList()));
    assertTrue(RichTextPreLoadingUtil.loadRichTexts(new NullProgressMonitor(), toLoad).isOK());
    // A successful load leaves content.xml for the UUID in the local database.
    assertTrue(MDFRichTextLocalDataBaseManager.getRichTextFiles(model.pkg, uuid, false).containsKey("content.xml"));

    // a rich text the repository does not have cannot be loaded
    TFolder unknown = model.pkg.create(TFolder.class);
    assertFalse(RichTextPreLoadingUtil.loadRichTexts(new NullProgressMonitor(),
        List.of(FileModel.note(unknown, "rt-9|F9", true))).isOK());
  }
}
