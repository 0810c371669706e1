package vi.auth.api.events;

/**
 * Stand-in for the host's listener to authorization change events.
 */
public interface IAuthorizationsChangeListener {

  void receiveAuthorizationsChangedEvent(IAuthorizationChangeEvent event);
}
