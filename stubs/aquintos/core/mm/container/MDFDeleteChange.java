package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a deleted object.
 */
public class MDFDeleteChange<T> extends AbstractMDFModelChange<T> {

  public String _xmiid;
}
