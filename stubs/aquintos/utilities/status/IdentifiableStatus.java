package aquintos.utilities.status;

import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the host's identifiable status: an Eclipse status made with a string identifier
 * telling what kind of status it is. Nothing here reads the identifier back, so it is not kept.
 */
public class IdentifiableStatus extends Status {

  public IdentifiableStatus(String id, int severity, String pluginId, String message,
      Throwable exception) {
    super(severity, pluginId, message, exception);
  }
}
