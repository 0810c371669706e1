package vi.mdf.nodsl.modeling.util.deletion;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Implementations decide whether the given collected objects may be deleted.
 */
public interface IDeletionCallback {

  /**
   * Decides about the deletion of the given objects.
   * 
   * @category callback
   */
  public boolean isDeleteObjects(Collection<MDFObject> authenticatedObjs);
}
