package com.elredor.generalStore.utilities.mofmodel;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.authentication.nodsl.base.server.ILogin;

public class LoginUtils {

  /**
   * Determines the current login name, even in common, non-DB-login scenarios.
   * <p>
   * In contrast to using just {@link ILogin#getLogin()}, this method also covers the case
   * that no database login is available. In this case, the current OS login is used as a replacement.
   * </p>
   *
   * @param outermostPackage The package whose login to query
   *
   * @return The current DB or, if no DB login is available, OS login as a string
   */
  public static String getLoginName(MDFOutermostPackage outermostPackage) {
    ILogin login = outermostPackage.getDB().getLoginInfo();
    // Without a database login, the user.name system property (the OS account running the JVM) is
    // returned.
    if (login.isDatabaseBased()) {
      return login.getLogin();
    } else {
      return System.getProperty("user.name");
    }
  }
}
