/*
 * Checks MetaDataUtility's file rules on small meta models built and registered with MetaModel. A
 * class can contain a file when a composition of it holds a file class, either directly or through
 * a class it contains. A file class that holds files itself supports file in file. The first test
 * also checks the path UniqueNameUtility builds and the parent references of the file class. The
 * second test builds a meta model whose containment loops back on itself.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;

class MetaDataUtilityTest {

  public interface TFolder extends MDFObject {
  }

  public interface TDoc extends MDFObject {
  }

  public interface TNote extends MDFObject {
  }

  /** Folders hold notes and documents (managed files); documents hold attached documents. */
  private static final MetaModel FILES = new MetaModel("metadatafiles", "1.0", null);

  static {
    MetaClass folder = FILES.addClass("Folder", TFolder.class, null);
    folder.attribute("name", MDFPrimitiveType.STRING);
    // addFileClass makes Doc the file class, while Folder and Note are plain classes; this is the
    // difference canContainFile and supportsFileInFile test.
    MetaClass doc = FILES.addFileClass("Doc", TDoc.class, null);
    doc.attribute("name", MDFPrimitiveType.STRING);
    MetaClass note = FILES.addClass("Note", TNote.class, null);
    note.attribute("name", MDFPrimitiveType.STRING);
    FILES.composition(folder, "docs", doc, "folder");
    FILES.composition(folder, "notes", note, "noteFolder");
    // Doc holds Doc, the composition that lets a document carry attached files.
    FILES.composition(doc, "attachments", doc, "attachedTo");
    // Registration runs once in the static initializer, before any package is built on FILES.
    FILES.register();
  }

  /**
   * Creates an object of the type, names it and, when a parent is given, appends it to the
   * parent's list under the role; with a null parent the role is never read.
   */
  @SuppressWarnings("unchecked")
  private static <T extends MDFObject> T add(OutermostPackage pkg, Class<T> type, String name, MDFObject parent,
      String role) {
    T object = pkg.create(type);
    object.mdfSetValue("name", name);
    if (parent != null) {
      ((List<MDFObject>) parent.mdfGetValue(role)).add(object);
    }
    return object;
  }

  @Test
  void filesThatHoldFilesGetAFolderInThePath() {
    RunningBundle.framework();
    OutermostPackage pkg = new OutermostPackage(FILES, UUIDFactory.createUUID(), false);
    TFolder folder = add(pkg, TFolder.class, "folder", null, null);
    TDoc doc = add(pkg, TDoc.class, "doc.txt", folder, "docs");
    TDoc attachment = add(pkg, TDoc.class, "att.png", doc, "attachments");
    TNote note = add(pkg, TNote.class, "note", folder, "notes");

    assertTrue(MetaDataUtility.canContainFile(folder));
    // Note sits in a composition of Folder but holds nothing itself, so it cannot contain a file.
    assertFalse(MetaDataUtility.canContainFile(note));
    assertTrue(MetaDataUtility.supportsFileInFile(doc));
    assertFalse(MetaDataUtility.supportsFileInFile(folder));
    // The document that holds an attachment appears in the path with _folder appended, and the
    // attachment's name follows it.
    assertEquals("/folder/doc.txt_folder/att.png", UniqueNameUtility.getPath(attachment));

    // Parent references of Doc are the ends leading from Doc to its two possible containers:
    // folder from Folder.docs and attachedTo from Doc.attachments.
    Set<String> parentRoles = MetaDataUtility.getAvailableParentReferences((MofClass) doc.refMetaObject()).stream()
        .map(Reference::getName).collect(Collectors.toSet());
    assertEquals(Set.of("folder", "attachedTo"), parentRoles);
  }

  @Test
  void classInAContainmentCycleCanContainAFileThroughTheClassThatHoldsIt() {
    RunningBundle.framework();
    MetaModel cycle = new MetaModel("metadatacycle", "1.0", null);
    MetaClass box = cycle.addClass("Box", TFolder.class, null);
    MetaClass crate = cycle.addClass("Crate", TNote.class, null);
    cycle.composition(box, "crates", crate, "box");
    cycle.composition(box, "docs", cycle.addFileClass("Doc", TDoc.class, null), "folder");
    // Crate.boxes closes the cycle from Box to Crate and back; only Box holds Doc directly.
    cycle.composition(crate, "boxes", box, "crate");
    OutermostPackage pkg = new OutermostPackage(cycle.register(), UUIDFactory.createUUID(), false);

    assertTrue(MetaDataUtility.canContainFile(pkg.create(TFolder.class)));
    // Crate reaches Doc only through Box, and the check returns despite the cycle.
    assertTrue(MetaDataUtility.canContainFile(pkg.create(TNote.class)));
  }
}
