package aquintos.mdf.exception;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's exception of a change that would touch children the user may not see.
 */
public class InvisibleChildrenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvisibleChildrenException(Collection<? extends MDFObject> invisibleChildren) {
    super("Invisible children: " + invisibleChildren); //$NON-NLS-1$
  }
}
