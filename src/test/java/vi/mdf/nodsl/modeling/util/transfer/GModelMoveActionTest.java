/*
 * Tests GModelMoveAction and GModelDeleteAction on a folder tree whose metaclass tags decide what
 * may move or be deleted. createModelMove builds a GMoveTransfer for a selection, or null when the
 * selection holds an element that may not move. canBePasted checks a target, and paste moves the
 * elements and then calls the post actions with the old parents. The pessimistic flag is static
 * and changes the answer for untagged elements. Each test builds a fresh package with the tree
 * from the class comment.
 */
package vi.mdf.nodsl.modeling.util.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.uuid.UUIDFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;

import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * Folders (tagged moveable) hold folders, docs (tagged moveable, but not deleteable) and notes
 * (untagged); a shelf lets all its children move. f1 holds f1a and the docs d1 and d2 and the note
 * n1; f2 is empty; the shelf holds the note n2.
 */
class GModelMoveActionTest {

  public interface MFolder extends MDFObject {
  }

  public interface MDoc extends MDFObject {
  }

  public interface MNote extends MDFObject {
  }

  public interface MShelf extends MDFObject {
  }

  private static final MetaModel METAMODEL = new MetaModel("movemodel", "1.0", null);

  static {
    MetaClass folder = METAMODEL.addClass("Folder", MFolder.class, null);
    // Folders and docs are tagged moveable; notes carry no such tag, so under the default
    // pessimistic setting they move only where their parent allows it.
    folder.tag(GModelMoveAction.MOVEABLE, "true");
    MetaClass doc = METAMODEL.addClass("Doc", MDoc.class, null);
    doc.tag(GModelMoveAction.MOVEABLE, "true").tag("deleteable", "false");
    MetaClass note = METAMODEL.addClass("Note", MNote.class, null);
    // The shelf's tag lets its children move even though notes have no moveable tag of their own.
    MetaClass shelf = METAMODEL.addClass("Shelf", MShelf.class, null).tag(MDFTag.CHILDREN_ALWAYS_MOVEABLE);
    for (MetaClass metaClass : List.of(folder, doc, note, shelf)) {
      metaClass.attribute("name", MDFPrimitiveType.STRING);
    }
    METAMODEL.composition(folder, "folders", folder, "parentFolder");
    METAMODEL.composition(folder, "docs", doc, "folder");
    METAMODEL.composition(folder, "notes", note, "folder");
    METAMODEL.composition(shelf, "notes", note, "shelf");
    METAMODEL.register();
  }

  private OutermostPackage pkg;

  private MFolder root, f1, f1a, f2;

  private MDoc d1, d2;

  private MNote n1, n2;

  private MShelf shelf;

  @BeforeEach
  void buildModel() {
    RunningBundle.framework();
    pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
    root = pkg.create(MFolder.class);
    f1 = add(root, "folders", pkg.create(MFolder.class));
    f1a = add(f1, "folders", pkg.create(MFolder.class));
    f2 = add(root, "folders", pkg.create(MFolder.class));
    d1 = add(f1, "docs", pkg.create(MDoc.class));
    d2 = add(f1, "docs", pkg.create(MDoc.class));
    n1 = add(f1, "notes", pkg.create(MNote.class));
    shelf = pkg.create(MShelf.class);
    n2 = add(shelf, "notes", pkg.create(MNote.class));
  }

  @Test
  void movesTheSelectionIntoAnotherParentAndTellsThePostActions() {
    GMoveTransfer move = GModelMoveAction.createModelMove(List.of(d1, d2));
    List<RefObject> oldParents = new ArrayList<>();
    // The post actions record the targets handed to them after a move, so the test can check them.
    move.setPostActions(new IGCopyMovePostActions[] { postActions(oldParents) });

    assertTrue(move.canBePasted(f2));
    assertTrue(move.paste(f2));

    assertEquals(List.of(d1, d2), f2.mdfGetValue("docs"));
    assertEquals(List.of(), f1.mdfGetValue("docs"));
    // Both docs now sit in f2 in selection order, f1 has none, and the post action received f1
    // once for each doc.
    assertEquals(List.of(f1, f1), oldParents);
    assertFalse(move.canBePasted(f1));
  }

  @Test
  void onlyMoveableElementsMoveAndNeverIntoThemselvesOrTheirDescendants() {
    // n1 is an untagged note in a folder, so the whole selection is refused and no transfer is
    // made.
    assertNull(GModelMoveAction.createModelMove(List.of(d1, n1)));
    assertTrue(GModelMoveAction.isMoveable(n2));
    // n2 may move because its parent is the shelf, and a folder has a notes role to take it.
    assertTrue(GModelMoveAction.createModelMove(List.of(n2)).canBePasted(f2));

    GMoveTransfer moveFolder = GModelMoveAction.createModelMove(List.of(f1));
    assertFalse(moveFolder.canBePasted(f1));
    // A folder can be dropped neither into itself nor into its own subfolder f1a.
    assertFalse(moveFolder.canBePasted(f1a));
    // The shelf has only a notes role, so it offers no place for a doc.
    assertFalse(GModelMoveAction.createModelMove(List.of(d1)).canBePasted(shelf));

    // With pessimism off, n1 counts as moveable although nothing tags it; the flag is static, so
    // finally sets it back to true for the other tests.
    GModelMoveAction.setPessimistic(false);
    try {
      assertTrue(GModelMoveAction.isMoveable(n1));
    }
    finally {
      GModelMoveAction.setPessimistic(true);
    }
  }

  @Test
  void deletionIsAllowedUnlessTheMetaclassOrTheCheckOutForbidsIt() {
    assertTrue(GModelDeleteAction.isDeleteable(List.of(f1, n1)));
    // Doc is tagged not deleteable, so a selection holding d1 is refused as a whole even though f1
    // alone could go.
    assertFalse(GModelDeleteAction.isDeleteable(List.of(f1, d1)));

    f2.setCheckoutStatus(false);
    pkg.setCheckAccess(true);
    // f2 is not checked out and the package now checks access, so deleting it is refused.
    assertFalse(GModelDeleteAction.isDeleteable(f2));
  }

  private static IGCopyMovePostActions postActions(List<RefObject> oldParents) {
    return new IGCopyMovePostActions() {

      @Override
      public boolean postMoveAction(List<? extends RefObject> moveTargets, List<RefObject> targets, boolean forwardMove) {
        // Records the targets and returns true; the first test expects them to be the old parent
        // of each moved doc.
        oldParents.addAll(targets);
        return true;
      }

      @Override
      public void postCopyAction(List<MDFObject> copyTargets, Map<String, String> sourceTargetMap,
          Map<String, String> connectorIDMap, boolean forwardCopy) {
        // Fails the test if a move ever reaches the copy hook.
        throw new AssertionError("no copy");
      }

      @Override
      public void postFileCopyMoveAction(List<? extends RefObject> targets) {
        throw new AssertionError("no file move");
      }
    };
  }

  /**
   * Appends the child to the parent's list for the role, which places it in that composition.
   */
  @SuppressWarnings("unchecked")
  private static <T extends MDFObject> T add(MDFObject parent, String role, T child) {
    ((List<MDFObject>) parent.mdfGetValue(role)).add(child);
    return child;
  }
}
