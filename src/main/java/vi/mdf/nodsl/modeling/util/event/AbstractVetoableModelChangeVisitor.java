package vi.mdf.nodsl.modeling.util.event;

import aquintos.core.mm.container.IVetoableModelChangeVisitor;
import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFBranchChange;
import aquintos.core.mm.container.MDFContainerChange;
import aquintos.core.mm.container.MDFContextMappingChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFObjectFlagChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.core.mm.container.MDFRootDeleteChange;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * This Abstract Base Class does nothing on notification. It must be extended, once overriding specific methods.
 * Simplified implementation of the Visitor Pattern.
 *
 * @param <T> Type name for generic support.
 */
public abstract class AbstractVetoableModelChangeVisitor <T> implements IVetoableModelChangeVisitor<T>
{
  /**
   * {@inheritDoc}
   */
  public void registered(MDFOutermostPackage outermostPackage)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void deregistered(MDFOutermostPackage outermostPackage)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleCreate(T triggeringContainer, MDFCreateChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleDelete(T triggeringContainer, MDFDeleteChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleAttributeChange(T triggeringContainer, MDFAttributeChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleRelationChange(T triggeringContainer, MDFRelationChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleBranch(T triggeringContainer, MDFBranchChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handeContextMapping(T triggeringContainer, MDFContextMappingChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleObjectFlagChange(T triggeringContainer, MDFObjectFlagChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleContainerChange(T triggeringContainer, MDFContainerChange<T> change)
  {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleRootDelete(T triggeringContainer, MDFRootDeleteChange<T> change)
  {
    
  }
  
  /**
   * Helper method for occording handle* methods, if all fine.
   * This default implementation returns false.
   * 
   * @return Returns true, if caller should call method for intermediate events.
   */
  public boolean notifyForIntermediateEvents()
  {
    // Every handle method above is an empty no-op, so a subclass overrides only the changes it
    // cares about. Returning false by default means intermediate events are not requested unless a
    // subclass overrides this and returns true.
    return false;
  }
}
