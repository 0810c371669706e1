/*
 * Checks that mapping files to pseudonymized paths puts a placeholder where the logged-in user's
 * name appears in a home directory path, and leaves other paths as they are.
 */
package vi.mdf.nodsl.modeling.util.filesupport.managedfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class FilePseudonymizerUtilTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void userNameInFilePathsIsReplaced() {
    OutermostPackage pkg = TestModel.newPackage();
    String user = pkg.getDB().getLoginInfo().getLogin();
    File own = new File(File.separator + "home" + File.separator + user + File.separator + "model.xml");
    File shared = new File(File.separator + "shared" + File.separator + "model.xml");

    // own is passed twice, yet the expected map has only two keys, so a duplicate file yields a
    // single entry.
    Map<File, String> paths = FilePseudonymizerUtil.createFileToPseudomizedPath(pkg, List.of(own, shared, own));

    assertEquals(Map.of(own, File.separator + "home" + File.separator + "<Username>" + File.separator + "model.xml",
        shared, shared.getPath()), paths);
  }
}
