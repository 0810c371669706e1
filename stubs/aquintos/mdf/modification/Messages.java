package aquintos.mdf.modification;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Stand-in for the host's message bundle of this package: the English texts of the keys the
 * project asks for; an unknown key is returned as it is.
 */
public final class Messages {

  private static final Map<String, String> TEXTS = Map.of(
      "ModifyableChecker.error.modifyableCheckerError", //$NON-NLS-1$
      "Could not create the modifiable checker for meta model {0}."); //$NON-NLS-1$

  private Messages() {
  }

  public static String getString(String key) {
    return TEXTS.getOrDefault(key, key);
  }

  /** The text of the key with the arguments filled in. */
  public static String getString(String key, Object... arguments) {
    return MessageFormat.format(getString(key), arguments);
  }
}
