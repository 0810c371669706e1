package vi.auth.api.events;

/**
 * Stand-in for the host's enumeration AuthorizationChangeEventEnum.
 */
public enum AuthorizationChangeEventEnum {
}
