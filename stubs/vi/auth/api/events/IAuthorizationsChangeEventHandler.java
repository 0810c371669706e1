package vi.auth.api.events;

/**
 * Stand-in for the host's type IAuthorizationsChangeEventHandler.
 */
public interface IAuthorizationsChangeEventHandler {
}
