package aquintos.mdf;

/**
 * Stand-in for the host's proxy of a model object that exists but is not loaded (e.g. out of
 * scope); it can be reloaded.
 */
public class MDFObjectProxy extends AbstractUUIDMDFObjectProxy {

  private static final long serialVersionUID = 1L;

  public MDFObjectProxy(String xmiid, String uuid) {
    super(xmiid, uuid);
  }
}
