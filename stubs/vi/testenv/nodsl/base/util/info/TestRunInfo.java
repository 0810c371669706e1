package vi.testenv.nodsl.base.util.info;

/**
 * Stand-in for the host's information about the test environment. Here a run is a test case run
 * when the system property testenv.testCaseRun is "true".
 */
public class TestRunInfo {

  /** The system property that marks a test case run. */
  private static final String TEST_CASE_RUN_PROPERTY = "testenv.testCaseRun";

  private TestRunInfo() {
  }

  /** Whether the code runs inside a test case (dialogs are then skipped). */
  public static boolean isTestCaseRun() {
    return Boolean.getBoolean(TEST_CASE_RUN_PROPERTY);
  }
}
