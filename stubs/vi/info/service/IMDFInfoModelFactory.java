package vi.info.service;

/**
 * Stand-in for the host's type IMDFInfoModelFactory.
 */
public interface IMDFInfoModelFactory {
}
