package aquintos.mdf.consistencychecks;

import java.util.Map;

/**
 * Stand-in for the host's message bundle of this package: the English texts of the keys the
 * project asks for; an unknown key is returned as it is.
 */
public final class Messages {

  private static final Map<String, String> TEXTS = Map.of(
      "ConsistencyCheckUtil.Error.Title", "Model consistency error", //$NON-NLS-1$ //$NON-NLS-2$
      "ConsistencyCheckUtil.Error.Message", //$NON-NLS-1$
      "The model is not consistent. See the log for details."); //$NON-NLS-1$

  private Messages() {
  }

  public static String getString(String key) {
    return TEXTS.getOrDefault(key, key);
  }
}
