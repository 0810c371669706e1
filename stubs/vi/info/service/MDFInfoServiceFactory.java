package vi.info.service;

/**
 * Stand-in for the host's class MDFInfoServiceFactory.
 */
public class MDFInfoServiceFactory {
}
