/*
 * Maps each file to its path, with the current login name and role name replaced by placeholders.
 * It uses the login info of the package's database.
 */
package vi.mdf.nodsl.modeling.util.filesupport.managedfiles;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.authentication.nodsl.base.server.ILogin;
import vi.monitoring.nodsl.base.util.PseudonymizerUtil;

public class FilePseudonymizerUtil
{

   private FilePseudonymizerUtil()
   {
      // nothing;
   }

   /**
    * Converts a collection of files to a map from each file to its pseudonymized path name.
    * @param outermostPackage
    * @param files
    */
   public static Map<File, String> createFileToPseudomizedPath(MDFOutermostPackage outermostPackage, Collection<File> files)
   {
      // Requires the package to have a database with login info.
      final ILogin login = outermostPackage.getDB().getLoginInfo();
      final String user = login.getLogin();
      final String roleName = login.getRoleName();

      // Duplicate keys keep the first value; since values are computed from the same path, nothing
      // differs.
      return files.stream()
            .collect(Collectors.toMap(Function.identity(), p -> pseudonymizePath(p.getPath(), user, roleName),
                  (v1, v2) -> v1));
   }

   private static String pseudonymizePath(String path, String user, String roleName)
   {
      // The user name is replaced first, and the role name is then replaced in that result.
      String result = PseudonymizerUtil.pseudonymizePathIfRequired(path, user, "<Username>");
      result = PseudonymizerUtil.pseudonymizePathIfRequired(result, roleName, "<Rolename>");

      return result;
   }
}
