package aquintos.mdf;

/**
 * Stand-in for the host's object proxy that also knows the object's UUID.
 */
public abstract class AbstractUUIDMDFObjectProxy extends AbstractMDFObjectProxy {

  private static final long serialVersionUID = 1L;

  private final String _uuid;

  protected AbstractUUIDMDFObjectProxy(String xmiid, String uuid) {
    super(xmiid);
    _uuid = uuid;
  }

  public String getUuid() {
    return _uuid;
  }
}
