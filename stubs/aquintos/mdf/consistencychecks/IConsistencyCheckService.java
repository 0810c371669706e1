package aquintos.mdf.consistencychecks;

/**
 * Stand-in for the host's type IConsistencyCheckService.
 */
public interface IConsistencyCheckService {
}
