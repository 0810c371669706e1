package vi.mdf.nodsl.modeling.util.transfer;

/**
 * Single factory method producing a GFileTransfer for callers.
 */
public interface IFileTransferFactory {

	/**
	 * Creates a file transfer.
	 *
	 * @return the factory provided {@link GFileTransfer}
	 */
	public GFileTransfer createFileTransfer();
}
