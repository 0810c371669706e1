/*
 * Checks that LoginUtils.getLoginName falls back to the operating system user, read from the
 * user.name system property, when the model's database login is not database based.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class LoginUtilsTest {

  @Test
  void aModelWithoutDatabaseLoginGivesTheOsLogin() {
    TestModel model = TestModel.create();
    assertFalse(model.pkg.getDB().getLoginInfo().isDatabaseBased());
    assertEquals(System.getProperty("user.name"), LoginUtils.getLoginName(model.pkg));
  }
}
