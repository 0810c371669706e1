package aquintos.mdf.consistencychecks;

/**
 * Stand-in for the host's status type of consistency check results (callers only test for it).
 */
public interface ConsistencyCheckStatus {
}
