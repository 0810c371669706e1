package vi.auth.api.events;

/**
 * Stand-in for the host's source of authorization change events (implemented by authority
 * providers that fire them).
 */
public interface IAuthorizationsChangeEventHandler {

  void addAuthorizationsChangeListener(IAuthorizationsChangeListener listener);

  void removeAuthorizationsChangeListener(IAuthorizationsChangeListener listener);
}
