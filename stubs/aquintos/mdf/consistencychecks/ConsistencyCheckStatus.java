package aquintos.mdf.consistencychecks;

/**
 * Stand-in for the host's type ConsistencyCheckStatus.
 */
public interface ConsistencyCheckStatus {
}
