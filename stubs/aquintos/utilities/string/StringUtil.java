package aquintos.utilities.string;

/**
 * Stand-in for the host's string helpers.
 */
public final class StringUtil {

  private StringUtil() {
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
