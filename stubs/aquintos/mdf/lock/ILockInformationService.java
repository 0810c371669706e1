package aquintos.mdf.lock;

/**
 * Stand-in for the host's type ILockInformationService.
 */
public interface ILockInformationService {
}
