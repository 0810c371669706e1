package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.reuseunit.UnintegrationResult;

import java.util.List;

import vi.status.nodsl.base.IResultStatus;

/**
 * The Interface for a reference unintegration strategy.
 */
public interface IUnintegrationStrategy
{

	/**
	 * Unintegrates all current artifacts affected by the transformation with the affected
	 * deltamodel.
	 * 
	 * @return the result state of the unintegrator
	 */
	IResultStatus<List<UnintegrationResult>> unintegrate();

}
