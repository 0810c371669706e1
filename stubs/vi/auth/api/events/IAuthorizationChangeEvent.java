package vi.auth.api.events;

/**
 * Stand-in for the host's event about a change of the authorizations.
 */
public interface IAuthorizationChangeEvent {

  AuthorizationChangeEventEnum getType();
}
