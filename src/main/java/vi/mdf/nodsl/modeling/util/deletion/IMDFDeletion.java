package vi.mdf.nodsl.modeling.util.deletion;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Entry points that gather the full set of objects affected by deleting one or more model objects.
 */
public interface IMDFDeletion {

  /**
   * Returns a set of {@link MDFObject}s that have to be deleted when the specified
   * {@link MDFObject} <code>object</code> is deleted.
   * This includes all referenced objects by composite relations as well as objects that need to be deleted by
   * propagation because their lower bound would be violated if <code>object</code> is removed.
   * 
   * @return all {@link MDFObject}s that have to be deleted when the specified {@link MDFObject} <code>object</code> is deleted. This includes all referenced objects by composite relations as well as objects that need to be deleted by propagation
   *         (i.e. their lower bound would be violated).
   */
  public Set<MDFObject> gatherObjectsToDelete(MDFObject object, IProgressMonitor monitor);


  /**
   * Same as the overload without the flag, but isDeleteInContext is handed on to the deletion
   * propagators.
   */
  public Set<MDFObject> gatherObjectsToDelete(MDFObject object, boolean isDeleteInContext, IProgressMonitor monitor);


  /**
   * Also looks for composite relations in both directions.
   * 
   * @return all {@link RefObject}s that have to be deleted
   */
  public Set<RefObject> gatherObjectsToDelete(Collection<? extends RefObject> objectsToDelete, IProgressMonitor monitor);


  /**
   * Returns all {@link MDFObject}s that have to be deleted when the specified {@link MDFObject}s are deleted.
   * 
   * @param isIncludeDependents decides if all composite referenced objects have to be deleted as well. (pass <code>true</code> if unsure). Pass <code>false</code> otherwise.
   * @return all {@link MDFObject}s that have to be deleted when the specified {@link MDFObject}s are deleted.
   */
  public Set<MDFObject> gatherObjectsToDelete(Collection<? extends MDFObject> objectsToDelete, boolean isDeleteInContext, boolean isIncludeDependents,
      IProgressMonitor monitor);

  /**
   * Returns the gathered objects split into deletable and authority-protected sets.
   */
  public DeletionPropagationCollectionResult getDeletePropagationResult(Collection<? extends RefObject> objectsToDelete, IProgressMonitor monitor);


  /**
   * Gathers all objects to be deleted.
   * 
   * @return all {@link MDFObject}s that have to be deleted
   */
  public Collection<MDFObject> gatherObjectsToDelete(MDFObject object, boolean isDeleteContained, boolean isDeleteInContext, IProgressMonitor monitor);
}
