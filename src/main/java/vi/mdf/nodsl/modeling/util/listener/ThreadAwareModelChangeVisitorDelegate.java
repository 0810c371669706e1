/*
 * Fans out model change notifications to the visitors that the calling thread registered, so each
 * thread sees only the visitors it added itself. Each handle method wraps its call in a lambda
 * passed to the inherited delegate, which walks a snapshot of the thread's visitor set. Any
 * RuntimeException from a visitor is logged and collected, and the remaining visitors still run.
 * After the loop, all failures are thrown together as one DelegateException. Relation changes
 * marked intermediate reach only the visitors that opt into intermediate events.
 */
package vi.mdf.nodsl.modeling.util.listener;

import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFBranchChange;
import aquintos.core.mm.container.MDFContainerChange;
import aquintos.core.mm.container.MDFContextMappingChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFObjectFlagChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.core.mm.container.MDFRootDeleteChange;

import java.util.Map;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Delegates all visitor actions to the current thread specific IModelChangeVisitors.
 *
 */
public class ThreadAwareModelChangeVisitorDelegate extends AbstractThreadAwareMultiDelegate<IModelChangeVisitor<Object>>
    implements IModelChangeVisitor<Object> {

  /**
   * The purpose of all delegates.
   */
  public static final String PURPOSE = "THREAD_AWARE_VISITOR_DELEGATE";

  public void registered(MDFOutermostPackage outermostPackage) {
    // Nothing to do.

  }

  public void deregistered(MDFOutermostPackage outermostPackage) {
    // Nothing to do
  }

  @Override
  public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> mdfCreateChange) {

    delegate(delegate -> delegate.handleCreate(triggeringContainer, mdfCreateChange));
  }

  @Override
  public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> mdfDeleteChange) {

    delegate(delegate -> delegate.handleDelete(triggeringContainer, mdfDeleteChange));
  }

  @Override
  public void handleAttributeChange(Object triggeringContainer,
      MDFAttributeChange<Object> mdfAttributeChange) {

    delegate(delegate -> delegate.handleAttributeChange(triggeringContainer, mdfAttributeChange));
  }

  @Override
  public void handleRelationChange(Object triggeringContainer,
      MDFRelationChange<Object> mdfRelationChange) {

    // The flag is captured once and checked per visitor, so a visitor whose
    // notifyForIntermediateEvents returns false skips intermediate relation changes but still
    // receives the final ones.
    boolean intermediate = mdfRelationChange._intermediate;

    delegate(delegate -> {
      // Example: with visitor A answering true and B answering false, an intermediate change
      // reaches only A, while a non-intermediate change reaches both.
      if (intermediate && !delegate.notifyForIntermediateEvents()) {
        return;
      }
      delegate.handleRelationChange(triggeringContainer, mdfRelationChange);
    });
  }

  @Override
  public void handleBranch(Object triggeringContainer, MDFBranchChange<Object> mdfBranchChange) {

    delegate(delegate -> delegate.handleBranch(triggeringContainer, mdfBranchChange));
  }

  @Override
  public void handeContextMapping(Object triggeringContainer,
      MDFContextMappingChange<Object> mdfContextMappingChange) {

    delegate(delegate -> delegate.handeContextMapping(triggeringContainer, mdfContextMappingChange));
  }

  @Override
  public void handleObjectFlagChange(Object triggeringContainer,
      MDFObjectFlagChange<Object> mdfObjectFlagChange) {

    delegate(delegate -> delegate.handleObjectFlagChange(triggeringContainer, mdfObjectFlagChange));
  }

  @Override
  public void handleContainerChange(Object triggeringContainer,
      MDFContainerChange<Object> mdfContainerChange) {

    delegate(
        delegate -> delegate.handleContainerChange(triggeringContainer, mdfContainerChange));
  }

  @Override
  public void handleRootDelete(Object triggeringContainer,
      MDFRootDeleteChange<Object> rootDeleteChange) {

    delegate(delegate -> delegate.handleRootDelete(triggeringContainer, rootDeleteChange));
  }

  /**
   * Answers true so that intermediate relation changes are not withheld from this delegate; each
   * thread visitor's own answer is then applied in handleRelationChange.
   */
  @Override
  public boolean notifyForIntermediateEvents() {

    return true;
  }

  /**
   * Replaces the base behaviour, which rethrows just one arbitrary collected exception, so callers
   * get every failing visitor with its exception through getDelegated.
   */
  @Override
  protected void handleDelegatedException(Map<IModelChangeVisitor<Object>, RuntimeException> exceptions) {
    throw new DelegateException(exceptions);
  }
}
