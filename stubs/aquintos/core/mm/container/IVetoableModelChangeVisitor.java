package aquintos.core.mm.container;

/**
 * Stand-in for the host's vetoable model change visitor: a visitor that may stop a change by
 * throwing from its handle methods.
 */
public interface IVetoableModelChangeVisitor<T> extends IModelChangeVisitor<T> {
}
