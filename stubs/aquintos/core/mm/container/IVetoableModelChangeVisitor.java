package aquintos.core.mm.container;

/**
 * Stand-in for the host's type IVetoableModelChangeVisitor.
 */
public interface IVetoableModelChangeVisitor<T> {
}
