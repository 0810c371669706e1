/*
 * Checks the unique model paths that ModelUniquePathUtils builds from a DefaultLogin. Two tier and
 * three tier server models get paths from the host, SID, user, role, data store and context. A
 * file system model gets its path from the data store name alone.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.authentication.CustomDataConstants;
import aquintos.authentication.DefaultLogin;

class ModelUniquePathUtilsTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  /** A login to a server model. */
  private static DefaultLogin serverLogin(String dataStore, String role) {
    // Login and host are fixed and the role varies per case; the data store and the SID custom
    // data are set on the instance.
    DefaultLogin login = new DefaultLogin() {
      @Override
      public String getLogin() {
        return "Alice";
      }

      @Override
      public String getHost() {
        return "Server.Example";
      }

      @Override
      public String getRoleName() {
        return role;
      }
    };
    login.setDataStoreName(dataStore);
    login.setCustomData(CustomDataConstants.SID.getKey(), "ORCL");
    return login;
  }

  @Test
  void buildsOnePathPerHostUserRoleAndProject() {
    // Host and user are lower-cased, SID and role are kept as given, and the data store Project
    // becomes project.
    assertEquals("server.example/ORCL/alice/Designer/project",
        ModelUniquePathUtils.getUniquePath2TierModel(serverLogin("Project", "Designer"), true));
    // With data store AUTH_MODEL_1 and false, the path ends with a slash right after the user.
    assertEquals("server.example/ORCL/alice/", ModelUniquePathUtils.getUniquePath2TierModel(serverLogin("AUTH_MODEL_1", "Designer"), false));
    // The three tier path has no SID and ends with the context id.
    assertEquals("server.example/alice/Designer/project/ctx-1",
        ModelUniquePathUtils.getUniquePath3TierModel(serverLogin("Project", "Designer"), "ctx-1", true));
    // A null data store and an empty role give ADMIN as the role and nothing after the final
    // slash.
    assertEquals("server.example/alice/ADMIN/", ModelUniquePathUtils.getUniquePath3TierModel(serverLogin(null, ""), null, true));

    DefaultLogin local = new DefaultLogin();
    local.setDataStoreName("Models/Proj.EEA");
    // A file system model uses localhost, and the data store name is lower-cased and loses its
    // .EEA extension.
    assertEquals("localhost/models/proj", ModelUniquePathUtils.getUniquePathFileSystemModel(local, true));
  }
}
