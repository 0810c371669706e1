package aquintos.authentication;

/**
 * Stand-in for the host's class DefaultLogin.
 */
public class DefaultLogin {
}
