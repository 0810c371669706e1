package vi.info.model;

/**
 * Stand-in for the host's class DeletedMDFObjectProxy.
 */
public class DeletedMDFObjectProxy {
}
