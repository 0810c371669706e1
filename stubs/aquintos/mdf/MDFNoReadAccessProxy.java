package aquintos.mdf;

/**
 * Stand-in for the host's proxy of a model object the user may not read; only its XMI-ID is
 * known.
 */
public class MDFNoReadAccessProxy extends AbstractMDFObjectProxy {

  private static final long serialVersionUID = 1L;

  public MDFNoReadAccessProxy(String xmiid) {
    super(xmiid);
  }
}
