package aquintos.core.mm.container;

/**
 * Stand-in for the host's registry of model change visitors, each registered for a purpose.
 */
public interface IModelChangeVisitorRegistry {

  void register(String purpose, IModelChangeVisitor<Object> modelChangeVisitor,
      boolean ensureTransactionMembership);

  void deregister(String purpose, IModelChangeVisitor<Object> modelChangeVisitor,
      boolean ensureTransactionMembership);
}
