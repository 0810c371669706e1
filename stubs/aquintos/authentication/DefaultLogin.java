package aquintos.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vi.authentication.nodsl.base.server.ILogin;

/**
 * Stand-in for the host's login of a model without server: the user name of the process, no role,
 * no host, not database based; the data store name and custom data are kept as set.
 */
public class DefaultLogin implements ILogin {

  /** The kind of a login without server. */
  public static final int TYPE_LOCAL = 0;

  private String _dataStoreName;

  private final Map<String, Object> _customData = new ConcurrentHashMap<>();

  @Override
  public String getLogin() {
    return System.getProperty("user.name", "");
  }

  @Override
  public String getRoleName() {
    return "";
  }

  @Override
  public String getHost() {
    return "";
  }

  @Override
  public String getDataStoreName() {
    return _dataStoreName;
  }

  @Override
  public void setDataStoreName(String dataStoreName) {
    _dataStoreName = dataStoreName;
  }

  @Override
  public int getType() {
    return TYPE_LOCAL;
  }

  @Override
  public boolean isDatabaseBased() {
    return false;
  }

  @Override
  public Object getCustomData(String key) {
    return _customData.get(key);
  }

  /** Stores custom data under the key; null removes it. */
  public void setCustomData(String key, Object value) {
    if (value == null) {
      _customData.remove(key);
    } else {
      _customData.put(key, value);
    }
  }
}
