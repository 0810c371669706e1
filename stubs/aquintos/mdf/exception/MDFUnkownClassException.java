package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception of a metaclass name the metamodel does not know.
 */
public class MDFUnkownClassException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
