package aquintos.mdf.scope;

import java.util.Map;

/**
 * Stand-in for the host's message bundle of this package: the English texts of the keys the
 * project asks for; an unknown key is returned as it is.
 */
public final class Messages {

  private static final Map<String, String> TEXTS = Map.of(
      "MDFPredefinedScope.updateScope", "Updating scope"); //$NON-NLS-1$ //$NON-NLS-2$

  private Messages() {
  }

  public static String getString(String key) {
    return TEXTS.getOrDefault(key, key);
  }
}
