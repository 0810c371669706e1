package aquintos.core.mm.container;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's model change visitor: registered with an outermost package, it is told
 * about each change of the model; {@code T} is the type of the triggering container.
 */
public interface IModelChangeVisitor<T> {

  void registered(MDFOutermostPackage outermostPackage);

  void deregistered(MDFOutermostPackage outermostPackage);

  void handleCreate(T triggeringContainer, MDFCreateChange<T> change);

  void handleDelete(T triggeringContainer, MDFDeleteChange<T> change);

  void handleRootDelete(T triggeringContainer, MDFRootDeleteChange<T> change);

  void handleAttributeChange(T triggeringContainer, MDFAttributeChange<T> change);

  void handleRelationChange(T triggeringContainer, MDFRelationChange<T> change);

  void handleBranch(T triggeringContainer, MDFBranchChange<T> change);

  void handeContextMapping(T triggeringContainer, MDFContextMappingChange<T> change);

  void handleObjectFlagChange(T triggeringContainer, MDFObjectFlagChange<T> change);

  void handleContainerChange(T triggeringContainer, MDFContainerChange<T> change);

  /** @return whether this visitor is also told about intermediate changes */
  boolean notifyForIntermediateEvents();
}
