package aquintos.authentication;

/**
 * Stand-in for the host's keys of the custom data of a login.
 */
public enum CustomDataConstants {

  /** The session (system) ID. */
  SID("sid");

  private final String _key;

  CustomDataConstants(String key) {
    _key = key;
  }

  /** @return the key of the custom data */
  public String getKey() {
    return _key;
  }
}
