package vi.auth.api.events;

/**
 * Stand-in for the host's type IAuthorizationChangeEvent.
 */
public interface IAuthorizationChangeEvent {
}
