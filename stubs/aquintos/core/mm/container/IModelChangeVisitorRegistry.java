package aquintos.core.mm.container;

/**
 * Stand-in for the host's type IModelChangeVisitorRegistry.
 */
public interface IModelChangeVisitorRegistry {
}
