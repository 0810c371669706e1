/*
 * Checks the name utility against the shared test model. buildArtifactName turns an alias, a name
 * and a suffix into one file-system path segment, and getPath with ensureUniquePath gives
 * same-named siblings distinct paths. The bundle starts once before all tests; each test then
 * builds its own model.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel.TElement;

class UniqueNameUtilityTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void buildsPathSegmentNamesFromAliasNameAndSuffix() {
    // The alias and the name are joined by a space, and the suffix follows the name: "Ctx",
    // "Block" and "3" give "Ctx Block3".
    assertEquals("Ctx Block3", UniqueNameUtility.buildArtifactName("Ctx", "Block", "3", false));
    // a file keeps its extensions behind the suffix
    assertEquals("Ctx doc2.tar.gz", UniqueNameUtility.buildArtifactName("Ctx", "doc.tar.gz", "2", true));
    // Outer blanks are trimmed and the separators / and : become underscores; a null alias or
    // suffix adds nothing.
    assertEquals("a_b_c", UniqueNameUtility.buildArtifactName(null, " a/b:c ", null, false));
    // a folder must not end with a dot, a file may
    assertEquals("v1_", UniqueNameUtility.buildArtifactName(null, "v1.", null, false));
    // The trailing blank goes first, so the dot again ends the folder name and is replaced.
    assertEquals("v1_", UniqueNameUtility.buildArtifactName(null, "v1. ", null, false));
    assertEquals("v1.", UniqueNameUtility.buildArtifactName(null, "v1.", null, true));
    // With no usable alias, name or suffix, the result is NAME_UNDEFINED; a name that is only a
    // dot gives the same.
    assertEquals(UniqueNameUtility.NAME_UNDEFINED, UniqueNameUtility.buildArtifactName("", null, "", false));
    assertEquals(UniqueNameUtility.NAME_UNDEFINED, UniqueNameUtility.transformNameForFolderOrFileInWindows("."));
  }

  @Test
  void givesSiblingsOfTheSameNameUniquePaths() {
    TestModel model = TestModel.create();
    // getPath joins the names along the composite chain. getParentPath leaves out both the object
    // itself and the given root, so a1 under root gives /a.
    assertEquals("/root/a/a1", UniqueNameUtility.getPath(model.a1));
    assertEquals("/a", UniqueNameUtility.getParentPath(model.a1, model.root));

    TElement second = model.pkg.create(TElement.class);
    second.setName("a");
    TElement third = model.pkg.create(TElement.class);
    third.setName("a");
    model.root.getElements().addAll(List.of(second, third));
    // Only third is passed, yet both new siblings are renumbered in sibling order. The first a
    // keeps its plain name, second gets 0 and third gets 1.
    UniqueNameUtility.ensureUniquePath(third, new HashSet<>());
    assertEquals("/root/a", UniqueNameUtility.getPath(model.a));
    assertEquals("/root/a0", UniqueNameUtility.getPath(second));
    assertEquals("/root/a1", UniqueNameUtility.getPath(third));

    // a rename may drop the suffix only if no sibling has the new name (ignoring case)
    assertTrue(UniqueNameUtility.canResetUniquenessNameSuffix(third, "c", "name"));
    // B collides with the sibling b once case is ignored, so the suffix must stay.
    assertFalse(UniqueNameUtility.canResetUniquenessNameSuffix(third, "B", "name"));

    // names that differ only in case collide on a case-insensitive file system
    TElement fourth = model.pkg.create(TElement.class);
    fourth.setName("A");
    model.root.getElements().add(fourth);
    UniqueNameUtility.ensureUniquePath(fourth, new HashSet<>());
    // A differs from a, a0 and a1 only in case, so it takes the next free counter, 2.
    assertEquals("/root/A2", UniqueNameUtility.getPath(fourth));
  }
}
