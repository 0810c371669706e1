package vi.authentication.nodsl.base.server;

/**
 * Stand-in for the host's login information of a session: user, role, server host and data
 * store.
 */
public interface ILogin {

  /** The user name. */
  String getLogin();

  String getRoleName();

  /** The server host; empty for a model without server. */
  String getHost();

  /** The name of the data store (model) logged in to. */
  String getDataStoreName();

  void setDataStoreName(String dataStoreName);

  /** The kind of the login (a number defined by the host). */
  int getType();

  /** Whether the login is to a database (server) model. */
  boolean isDatabaseBased();

  /** Additional data stored under the given key, or null. */
  Object getCustomData(String key);
}
