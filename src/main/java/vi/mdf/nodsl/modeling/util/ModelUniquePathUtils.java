/*
 * Builds slash-separated keys that identify a model from a login, for 2-tier, 3-tier and
 * file-system setups. Host, login and data store names are lower-cased, while role names and
 * context ids are appended as given.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.authentication.CustomDataConstants;

import vi.authentication.nodsl.base.server.ILogin;

public class ModelUniquePathUtils {

    private static final String ADMIN_DS = "ADMIN";

    /**
     * With host "Srv", SID s, login "Bob", role "dev" and store "Proj" the result is
     * "srv/s/bob/dev/proj". The role is omitted when it is null or empty, or when the store name
     * starts with "AUTH_MODEL" (case-sensitive). Without the project name, the path ends in a
     * slash.
     */
    public static String getUniquePath2TierModel(ILogin login, boolean withProjectName) {
        StringBuilder sb = new StringBuilder();

        sb.append(login.getHost().toLowerCase()+"/");

        sb.append(login.getCustomData(CustomDataConstants.SID.getKey())+"/");

        sb.append(login.getLogin().toLowerCase()+"/");

        if (!login.getDataStoreName().startsWith("AUTH_MODEL") && login.getRoleName() != null && !"".equals(login.getRoleName())) {
            sb.append(login.getRoleName()+"/");
        }

        if (withProjectName) {
            sb.append(login.getDataStoreName().toLowerCase());
        }

        return sb.toString();
    }

    public static String getUniquePath3TierModel(ILogin login, String contextId, boolean withProjectName) {
        StringBuilder sb = new StringBuilder();

        sb.append(login.getHost().toLowerCase()+"/");
        sb.append(login.getLogin().toLowerCase()+"/");

        if (login.getRoleName() != null && !"".equals(login.getRoleName())) {
            sb.append(login.getRoleName()+"/");
        }

        if (withProjectName) {
            // A null store name is written as "ADMIN", not lower-cased, and the project part
            // always ends in a slash before the optional context id.
            if (login.getDataStoreName() == null) {
                sb.append(ADMIN_DS);
            } else {
                sb.append(login.getDataStoreName().toLowerCase());
            }
            sb.append("/");
        }

        if (contextId != null) {
            sb.append(contextId);
        }

        return sb.toString();
    }

    /**
     * An empty host becomes "localhost/". The store name is lower-cased and loses a trailing
     * ".eea" before trimming, so "Proj.EEA" gives "proj"; without the project name only the host
     * part is returned.
     */
    public static String getUniquePathFileSystemModel(ILogin login, boolean withProjectName) {
        StringBuilder sb = new StringBuilder();

        if ("".equals(login.getHost()))  {
            sb.append("localhost/");
        } else {
            sb.append(login.getHost().toLowerCase()+"/");
        }

        if (withProjectName) {
            String lowerCase = login.getDataStoreName().toLowerCase();
            if (lowerCase.endsWith(".eea")) {
                sb.append(lowerCase.substring(0, lowerCase.lastIndexOf(".eea")).trim());
            } else {
                sb.append(lowerCase.trim());
            }
        }
        return sb.toString();
    }

}
