package aquintos.utilities;

/**
 * Stand-in for the host's type IListenerRegistration.
 */
public interface IListenerRegistration {
}
