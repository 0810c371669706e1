package vi.mdf.nodsl.modeling.util.binarydelta;

/**
 * used to callback to a revert method and enrich the environment
 */
public interface IRevertEnvironmentCallback
{
	/**
	 * method to collect and enrich the environment
	 * 
	 * @param environment
	 */
	void callback(MDFDeltaModelBinaryTransformation.RevertEnvironment environment);
}
