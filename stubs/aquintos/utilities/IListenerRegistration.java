package aquintos.utilities;

/**
 * Stand-in for the host's handle of a registered listener.
 */
public interface IListenerRegistration {
}
