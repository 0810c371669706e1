package vi.auth.api.events;

/**
 * Stand-in for the host's type IAuthorizationsChangeListener.
 */
public interface IAuthorizationsChangeListener {
}
