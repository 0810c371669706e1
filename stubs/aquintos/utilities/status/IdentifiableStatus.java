package aquintos.utilities.status;

/**
 * Stand-in for the host's class IdentifiableStatus.
 */
public class IdentifiableStatus {
}
