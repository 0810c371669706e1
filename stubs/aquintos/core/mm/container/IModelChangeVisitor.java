package aquintos.core.mm.container;

/**
 * Stand-in for the host's type IModelChangeVisitor.
 */
public interface IModelChangeVisitor<T> {
}
