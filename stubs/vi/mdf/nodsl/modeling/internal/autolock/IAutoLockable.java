package vi.mdf.nodsl.modeling.internal.autolock;

/**
 * Stand-in for the host's view of an artifact that is locked (checked out) automatically.
 */
public interface IAutoLockable {

  /** Gives the artifact the check-out state it is missing. */
  void addMissingCheckOutState();
}
