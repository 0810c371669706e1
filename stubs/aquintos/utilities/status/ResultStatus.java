package aquintos.utilities.status;

/**
 * Stand-in for the host's class ResultStatus.
 */
public class ResultStatus {
}
