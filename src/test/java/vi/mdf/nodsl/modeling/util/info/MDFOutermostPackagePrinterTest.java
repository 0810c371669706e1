/*
 * Checks the tree text printed for a package, with one line per object and a prefix that shows
 * depth and whether the object is the last of its siblings.
 */
package vi.mdf.nodsl.modeling.util.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class MDFOutermostPackagePrinterTest {

  @Test
  void printsEachRootAsATree() {
    TestModel model = TestModel.create();
    String n = System.lineSeparator();

    String tree = MDFOutermostPackagePrinter.printMDFOutermostPackage(model.pkg);

    // +-- marks a last child and |-- any other; below a child that is not last, deeper lines are
    // indented with ¦ and spaces, below a last one with four spaces.
    assertEquals("+-- " + MDFOutermostPackagePrinter.getName(model.root) + n
        + "    |-- " + MDFOutermostPackagePrinter.getName(model.a) + n
        + "    ¦   +-- " + MDFOutermostPackagePrinter.getName(model.a1) + n
        + "    |-- " + MDFOutermostPackagePrinter.getName(model.b) + n
        + "    +-- " + MDFOutermostPackagePrinter.getName(model.unit) + n, tree);
  }
}
