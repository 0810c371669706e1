package vi.mdf.nodsl.modeling.util.binarydelta;

public class ConvertMDFDeltaModelBinaryTransformation extends MDFDeltaModelConvertBinaryTransformation
{
	private ConvertEnvironment _convertEnvironment = new ConvertEnvironment();
	
	/**
	 * Private so instances come only from build, which never passes a null environment.
	 */
	private ConvertMDFDeltaModelBinaryTransformation(ConvertEnvironment convertEnvironment)
	{
		super();
		_convertEnvironment = convertEnvironment;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelConvertBinaryTransformation#getConvertEnvironment()
	 */
	@Override
	protected ConvertEnvironment getConvertEnvironment()
	{
		return _convertEnvironment;
	}
	
	/**
	 * Creates the transformation for the given convert environment.
	 * 
	 * @param convertEnvironmentParam
	 *            the convert environment; if null, a new one is used
	 * @return the transformation
	 */
	public static ConvertMDFDeltaModelBinaryTransformation build(ConvertEnvironment convertEnvironmentParam)
	{
		ConvertEnvironment convertEnvironment = convertEnvironmentParam;
		// Passing the same environment to several builds makes them share the ignored relations
		// and the flags.
		if(convertEnvironment == null)
		{
			convertEnvironment = new ConvertEnvironment();
		}
		return new ConvertMDFDeltaModelBinaryTransformation(convertEnvironment);
	}
}
