package vi.info.service;

/**
 * Stand-in for the host's type IMDFInfoService.
 */
public interface IMDFInfoService {
}
