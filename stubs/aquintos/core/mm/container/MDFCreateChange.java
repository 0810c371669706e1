package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a created object.
 */
public class MDFCreateChange<T> extends AbstractMDFModelChange<T> {

  public String _xmiid;
}
