package aquintos.utilities.status;

/**
 * Stand-in for the host's class MultiResultStatus.
 */
public class MultiResultStatus<T> {
}
