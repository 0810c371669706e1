package vi.mdf.nodsl.modeling.internal.container;

/**
 * Stand-in for the host's type IInternalMContainer.
 */
public interface IInternalMContainer {
}
