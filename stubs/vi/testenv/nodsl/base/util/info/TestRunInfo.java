package vi.testenv.nodsl.base.util.info;

/**
 * Stand-in for the host's class TestRunInfo.
 */
public class TestRunInfo {
}
