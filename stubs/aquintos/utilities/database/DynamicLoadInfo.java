package aquintos.utilities.database;

/**
 * Stand-in for the host's information about dynamic loading.
 */
public final class DynamicLoadInfo {

  /** System property: the scope definition mode is tested without a scope. */
  public static final String SCOPELESS_DEFINITION_MODE_TEST = "scopelessDefinitionModeTest";

  private DynamicLoadInfo() {
  }

  /** @return whether the system property {@link #SCOPELESS_DEFINITION_MODE_TEST} is true */
  public static boolean isScopelessDefinitionModeTest() {
    return Boolean.getBoolean(SCOPELESS_DEFINITION_MODE_TEST);
  }
}
