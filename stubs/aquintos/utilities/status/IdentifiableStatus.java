package aquintos.utilities.status;

import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the host's identifiable status: an Eclipse status that also carries a string
 * identifier telling what kind of status it is.
 */
public class IdentifiableStatus extends Status {

  private final String _id;

  public IdentifiableStatus(String id, int severity, String pluginId, String message,
      Throwable exception) {
    super(severity, pluginId, message, exception);
    _id = id;
  }

  /**
   * @return the identifier of this kind of status
   */
  public String getId() {
    return _id;
  }
}
