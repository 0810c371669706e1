package aquintos.mdf.lock;

/**
 * Stand-in for the host's service that tells about locks of other users; no member is called
 * through it here.
 */
public interface ILockInformationService {
}
