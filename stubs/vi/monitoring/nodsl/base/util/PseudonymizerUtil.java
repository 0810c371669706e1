package vi.monitoring.nodsl.base.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's helper that removes personal data from texts before they are logged or
 * reported.
 */
public class PseudonymizerUtil {

  private PseudonymizerUtil() {
  }

  /**
   * The path with every path segment equal to the given value (e.g. a user name, compared
   * ignoring case) replaced by the placeholder; the path itself if the value is null or empty.
   */
  public static String pseudonymizePathIfRequired(String path, String value, String placeholder) {
    if (path == null || value == null || value.isEmpty()) {
      return path;
    }
    Pattern segment = Pattern.compile("(?<=^|[/\\\\])" + Pattern.quote(value) + "(?=$|[/\\\\])",
        Pattern.CASE_INSENSITIVE);
    return segment.matcher(path).replaceAll(Matcher.quoteReplacement(placeholder));
  }
}
