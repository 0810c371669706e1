package vi.mdf.nodsl.modeling.internal.autolock;

/**
 * Stand-in for the host's type IAutoLockable.
 */
public interface IAutoLockable {
}
