package vi.auth.api.events;

/**
 * Stand-in for the host's kinds of authorization change events.
 */
public enum AuthorizationChangeEventEnum {
  /** The whitelist check of the authority management was switched. */
  WHITELISTCHECK
}
