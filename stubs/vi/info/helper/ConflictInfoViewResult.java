package vi.info.helper;

/**
 * Stand-in for the host's class ConflictInfoViewResult.
 */
public class ConflictInfoViewResult {
}
