package aquintos.mdf.exception;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's exception of a change below a context with a reuse the user may not
 * see.
 */
public class InvisibleContextReuseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvisibleContextReuseException(MDFObject context) {
    super("Invisible reuse in context: " + context); //$NON-NLS-1$
  }
}
