/*
 * Mutable holder of four revert options, each with a getter and a setter. Three of the getters
 * override IRevertSettings, and the derivative-update flag has its own accessors.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.data.IRevertSettings;

/**
 * setting for the reverting process
 */
public class RevertSettings implements IRevertSettings
{
	/**
	 * Off until a caller enables it.
	 */
	private boolean _overwriteContextAttributes = false;
	
	/**
	 * Starts at NONE and stays there unless a caller sets another mode.
	 */
	private RestoreContextRelationMode _restoreContextRelationMode = RestoreContextRelationMode.NONE;
	
	/**
	 * Unlike the other two flags, this one starts as true.
	 */
	private boolean _updateDerivativeOnNewReuseActive = true;
	
	/**
	 * Off by default.
	 */
	private boolean _headReplaceFromPredecessor = false;
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see aquintos.deltamodel.data.IRevertSettings#isOverwriteContextAttributes()
	 */
	@Override
	public boolean isOverwriteContextAttributes()
	{
		return _overwriteContextAttributes;
	}
	
	/**
	 * @param overwriteContextAttributes
	 */
	public void setOverwriteContextAttributes(boolean overwriteContextAttributes)
	{
		_overwriteContextAttributes = overwriteContextAttributes;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see aquintos.deltamodel.data.IRevertSettings#getRestoreContextRelationsMode()
	 */
	@Override
	public RestoreContextRelationMode getRestoreContextRelationsMode()
	{
		return _restoreContextRelationMode;
	}
	
	/**
	 * @param restoreContextRelationMode
	 */
	public void setRestoreContextRelationMode(RestoreContextRelationMode restoreContextRelationMode)
	{
		// The value is stored as given with no null check, so the getter returns whatever was last
		// set.
		_restoreContextRelationMode = restoreContextRelationMode;
	}
	
	/**
	 * @return the updateDerivateOnNewReuseActive
	 */
	public boolean isUpdateDerivativeOnNewReuseActive()
	{
		return _updateDerivativeOnNewReuseActive;
	}
	
	/**
	 * @param updateDerivateOnNewReuseActive
	 *            the updateDerivateOnNewReuseActive to set
	 */
	public void setUpdateDerivativeOnNewReuseActive(boolean updateDerivateOnNewReuseActive)
	{
		// Passing false turns off a setting that is on by default.
		_updateDerivativeOnNewReuseActive = updateDerivateOnNewReuseActive;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see aquintos.deltamodel.data.IRevertSettings#isHeadReplaceFromPredecessor()
	 */
	@Override
	public boolean isHeadReplaceFromPredecessor()
	{
		return _headReplaceFromPredecessor;
	}
	
	/**
	 * @param headReplaceFromPredecessor
	 */
	public void setHeadReplaceFromPredecessor(boolean headReplaceFromPredecessor)
	{
		_headReplaceFromPredecessor = headReplaceFromPredecessor;
	}
}
