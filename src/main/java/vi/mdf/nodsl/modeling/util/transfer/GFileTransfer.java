/*
 * Names the transfer type that IFileTransferFactory creates; it adds nothing to GTransfer.
 */
package vi.mdf.nodsl.modeling.util.transfer;

public interface GFileTransfer extends GTransfer {
}
