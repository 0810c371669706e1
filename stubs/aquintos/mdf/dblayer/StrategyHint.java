package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's hints to the load strategy. Here the one hint, "load the entire scope",
 * is read once from the system property {@value #FORCE_LOAD_ENTIRE_SCOPE_PROPERTY}.
 */
public class StrategyHint {

  /** System property that forces the whole scope to be loaded at once. */
  public static final String FORCE_LOAD_ENTIRE_SCOPE_PROPERTY = "aquintos.mdf.forceLoadEntireScope"; //$NON-NLS-1$

  private static final boolean FORCE_LOAD_ENTIRE_SCOPE = Boolean.getBoolean(FORCE_LOAD_ENTIRE_SCOPE_PROPERTY);

  private StrategyHint() {
  }

  public static boolean isForceLoadEntireScope() {
    return FORCE_LOAD_ENTIRE_SCOPE;
  }
}
