package vi.mdf.nodsl.modeling.util.binarydelta.replace;

/**
 * Exception that indicates that an illegal change has been detected during the deltamodel replace
 * transformation.
 */
public class MDFDeltaModelReplaceIllegalChangeException extends Exception
{

	/**
	 * The class adds no state beyond the message inherited from Exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct an MDFDeltaModelReplaceIllegalChangeException with since background while executing
	 * the transformation record illegal changes have been detected.
	 * 
	 * @param message message for this Exception
	 */
	public MDFDeltaModelReplaceIllegalChangeException(String message)
	{
		super(message);
	}
}
