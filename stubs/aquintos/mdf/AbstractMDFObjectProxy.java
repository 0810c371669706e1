package aquintos.mdf;

import java.io.Serializable;

/**
 * Stand-in for the host's proxy that stands in a relation for a model object that is not loaded
 * or not readable: it knows the object's XMI-ID.
 */
public abstract class AbstractMDFObjectProxy implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _xmiid;

  protected AbstractMDFObjectProxy(String xmiid) {
    _xmiid = xmiid;
  }

  /** XMI-ID of the object this proxy stands for. */
  public String getXmiid() {
    return _xmiid;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + _xmiid + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
