package vi.authentication.nodsl.base.server;

/**
 * Stand-in for the host's type ILogin.
 */
public interface ILogin {
}
