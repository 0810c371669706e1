package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.data.IRevertInfo;
import aquintos.deltamodel.data.IRevertSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RevertInfo implements IRevertInfo
{
	/**
	 * Always present; constructors and build adjust these settings and never replace the object.
	 */
	private RevertSettings _revertSettings = new RevertSettings();
	
	private IBinaryModelWrapper _binaryModelWrapper;
	
	private Collection<ObjectInfo> _reusesInHead;
	
	private Collection<ObjectInfo> _childOrTypeReusesInHead;
	
	private Collection<ObjectInfo> _childOrTypeNotNewestAndCheckedOut;
	
	private Collection<String> _typedRelationEndXmiids;
	
	/**
	 * Starts empty and the getter returns this map itself, so callers fill it through the getter.
	 */
	private Map<String/* surrogatedArtifactContainerUUID */, String/* originalArtifactContainerUUID */> _surrogatedToOriginalArtifacts =
	        new HashMap<>();
	
	/**
	 * constructor
	 * 
	 * @param binaryModelWrapper
	 *            the binary model wrapper
	 */
	public RevertInfo(IBinaryModelWrapper binaryModelWrapper)
	{
		// The short form leaves all head and reuse collections null, not empty, so their getters
		// can return null.
		this(binaryModelWrapper, false, null, null, null, null);
	}
	
	/**
	 * constructor
	 * 
	 * @param binaryModelWrapper
	 *            must not be null
	 * @param overwriteContextAttributes
	 *            the configured attribute
	 * @param reusesInHead
	 *            list of reuses in head that are also inside the delta model
	 * @param childOrTypeReusesInHead
	 *            list of child or type reuses in head that are also inside the delta model
	 * @param childOrTypeNotNewestAndCheckedOut
	 *            list of child or type reuses in head that are also inside the delta model and are not the real head and checked out
	 *            (not relationOnly)
	 * @param typedRelationEndXmiids
	 *            list of xmiids of transient objects needed for typed relation mappings
	 */
	public RevertInfo(
	        IBinaryModelWrapper binaryModelWrapper,
	        boolean overwriteContextAttributes,
	        Collection<ObjectInfo> reusesInHead,
	        Collection<ObjectInfo> childOrTypeReusesInHead,
	        Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut,
	        Collection<String> typedRelationEndXmiids
	        )
	{
		_binaryModelWrapper = binaryModelWrapper;
		_revertSettings.setOverwriteContextAttributes(overwriteContextAttributes);
		_reusesInHead = reusesInHead;
		_childOrTypeReusesInHead = childOrTypeReusesInHead;
		_childOrTypeNotNewestAndCheckedOut = childOrTypeNotNewestAndCheckedOut;
		_typedRelationEndXmiids = typedRelationEndXmiids;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see aquintos.deltamodel.data.IRevertInfo#getBinaryModelWrapper()
	 */
	@Override
	public IBinaryModelWrapper getBinaryModelWrapper()
	{
		return _binaryModelWrapper;
	}
	
	/**
	 * call the constructor
	 * 
	 * @param binaryModelWrapper
	 *            the binary model wrapper
	 * @return the revert-info
	 */
	public static RevertInfo build(IBinaryModelWrapper binaryModelWrapper)
	{
		// headReplaceFromPredecessor defaults to false.
		return build(binaryModelWrapper, false);
	}
	
	/**
	 * call the constructor
	 * 
	 * @param binaryModelWrapper
	 *            the binary model wrapper
	 * @param headReplaceFromPredecessor
	 *            headReplaceFromPredecessor
	 * @return the revert-info
	 */
	public static RevertInfo build(IBinaryModelWrapper binaryModelWrapper, boolean headReplaceFromPredecessor)
	{
		RevertInfo revertInfo = new RevertInfo(binaryModelWrapper);
		// Set after construction because no constructor takes this flag.
		revertInfo._revertSettings.setHeadReplaceFromPredecessor(headReplaceFromPredecessor);
		return revertInfo;
	}
	
	/**
	 * call the constructor
	 * 
	 * @param binaryModelWrapper
	 *            must not be null
	 * @param overwriteContextAttributes
	 *            the configured attribute
	 * @param reusesInHead
	 *            list of reuses in head that are also inside the delta model
	 * @param childOrTypeReusesInHead
	 *            list of child or type reuses in head that are also inside the delta model
	 * @param childOrTypeNotNewestAndCheckedOut
	 *            list of child or type reuses in head that are also inside the delta model and are not the real head and checked out
	 *            (not relationOnly)
	 * @param typedRelationEndXmiids
	 *            list of xmiids of transient objects needed for typed relation mappings
	 * @return the revert-info
	 */
	public static RevertInfo build(
	        IBinaryModelWrapper binaryModelWrapper,
	        boolean overwriteContextAttributes,
	        Collection<ObjectInfo> reusesInHead,
	        Collection<ObjectInfo> childOrTypeReusesInHead,
	        Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut,
	        Collection<String> typedRelationEndXmiids
	        )
	{
		// Head replacement from predecessor stays false on this path.
		return new RevertInfo(binaryModelWrapper, overwriteContextAttributes, reusesInHead, childOrTypeReusesInHead,
		        childOrTypeNotNewestAndCheckedOut, typedRelationEndXmiids);
	}
	
	/**
	 * will create an empty revert information
	 * 
	 * @return the revert-info
	 */
	public static IRevertInfo buildEmpty()
	{
		// With a null wrapper, getBinaryModelWrapper returns null for this revert info.
		return RevertInfo.build(null);
	}
	
	/**
	 * returns current configured reuses in head information (that are also inside the delta model)
	 * 
	 * @return the reusesInHead
	 */
	public Collection<ObjectInfo> getReusesInHead()
	{
		return _reusesInHead;
	}
	
	/**
	 * returns current configured child or type reuses in head information (that are also inside the delta model)
	 * 
	 * @return the childOrTypeReusesInHead
	 */
	public Collection<ObjectInfo> getChildOrTypeReusesInHead()
	{
		return _childOrTypeReusesInHead;
	}
	
	/**
	 * returns current configured child or type reuses in head information (that are also inside the delta model and are not the real
	 * head and checked out (not relationOnly))
	 * 
	 * @return the childOrTypeNotNewestAndCheckedOut
	 */
	public Collection<ObjectInfo> getChildOrTypeNotNewestAndCheckedOut()
	{
		return _childOrTypeNotNewestAndCheckedOut;
	}
	
	/**
	 * @return list of XMI-ID, available as delta-model objects, and not inside the head- or workspace-model only as relation-end
	 */
	public Collection<String> getTypedRelationEndXmiids()
	{
		return _typedRelationEndXmiids;
	}
	
	/**
	 * Returns a map with the surrogated artifacts resolved by duplicated name.
	 * 
	 * @return
	 */
	public Map<String/* surrogatedArtifactContainerUUID */, String/* originalArtifactContainerUUID */> getSurrogatedToOriginalArtifacts()
	{
		return _surrogatedToOriginalArtifacts;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see aquintos.deltamodel.data.IRevertInfo#getRevertSettings()
	 */
	@Override
	public IRevertSettings getRevertSettings()
	{
		return _revertSettings;
	}
}
