package vi.mdf.nodsl.modeling.util.deletion;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * DeletePropagator calls propagateDeletion once per popped object and iterates the result, so it
 * must not return null. Any returned object without write access aborts propagation.
 */
public interface IDeletionPropagator {
  /**
   * Determines other model elements which must be deleted.
   * 
   * @param current the element to evaluate
   * @param objectToDelete the element to be deleted
   * @return all <code>MDFObject</code>s that must be deleted.
   */
  public Set<MDFObject> propagateDeletion(MDFObject current, MDFObject objectToDelete, boolean isDeleteInContext, IProgressMonitor monitor);


  /**
   * Returns the collection of model elements which must be deleted in addition
   * 
   * @return The collection of objects to be deleted <em>in addition</em>.
   */
  public Collection<RefObject> getAdditionalElementsToDelete(Collection<? extends RefObject> elementsToBeDeleted);
}
