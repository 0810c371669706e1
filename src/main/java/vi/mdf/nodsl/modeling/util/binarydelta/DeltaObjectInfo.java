package vi.mdf.nodsl.modeling.util.binarydelta;

/**
 * information about an object inside a delta-model
 */
public final class DeltaObjectInfo
{
	/**
	 * Identity fields are fixed at creation; only the model-reference flag, the add flag and the
	 * parent change later, during analysis.
	 */
	private final String _xmiid;
	
	private final String _uuid;
	
	private final String _name;
	
	private final String _className;
	
	private final boolean _changedObject;
	
	private boolean _hasReferenceToModel;
	
	private boolean _addInsteadOfChanged;
	
	/**
	 * Another object of the same delta; null when the related object is not among the read delta
	 * objects.
	 */
	private DeltaObjectInfo _parent;
	
	/**
	 * @return the xmiid
	 */
	public String getXmiid()
	{
		return _xmiid;
	}
	
	/**
	 * @return the uuid
	 */
	public String getUuid()
	{
		return _uuid;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * @return the className
	 */
	public String getClassName()
	{
		return _className;
	}
	
	/**
	 * True once the object is linked to the main model or a reused container, or is kept for a
	 * type to keep; objects left false are reported as without relation.
	 */
	public boolean hasRefenceToModel()
	{
		return _hasReferenceToModel;
	}
	
	/**
	 * @param value
	 *            has reference to model
	 */
	public void hasRefenceToModel(boolean value)
	{
		_hasReferenceToModel = value;
	}
	
	/**
	 * @return the state
	 */
	public boolean getAddInsteadOfChange()
	{
		return _addInsteadOfChanged;
	}
	
	/**
	 * set that this element should be added instead of changed
	 * 
	 * @param addInsteadOfChanged
	 *            the new state
	 */
	public void setAddInsteadOfChanged(boolean addInsteadOfChanged)
	{
		_addInsteadOfChanged = addInsteadOfChanged;
	}
	
	/**
	 * the object was a changed object in the delta-model
	 * 
	 * @return
	 */
	public boolean isChangedObject()
	{
		return _changedObject;
	}
	
	/**
	 * constructor
	 * 
	 * @param xmiid
	 *            the current xmiid
	 * @param uuid
	 *            the uuid
	 * @param name
	 *            the new name of the object or null if no name
	 * @param className
	 *            the classname
	 * @param changedObject
	 *            whether the object was a changed object in the delta-model
	 */
	private DeltaObjectInfo(String xmiid, String uuid, String name, String className, boolean changedObject)
	{
		_xmiid = xmiid;
		_uuid = uuid;
		_name = name;
		_className = className;
		
		_hasReferenceToModel = false;
		_addInsteadOfChanged = false;
		// changedObject is true for records read under marker -8 and false for -7.
		_changedObject = changedObject;
	}
	
	/**
	 * create the instance
	 * 
	 * @param xmiid
	 *            the current xmiid
	 * @param uuid
	 *            the uuid
	 * @param name
	 *            the new name of the object or null if no name
	 * @param className
	 *            the classname
	 * @param changedObject
	 *            whether the object was a changed object in the delta-model
	 * @return
	 */
	public static DeltaObjectInfo createInstance(String xmiid, String uuid, String name, String className,
	        boolean changedObject)
	{
		return new DeltaObjectInfo(xmiid, uuid, name, className, changedObject);
	}
	
	public DeltaObjectInfo getParent()
	{
		return _parent;
	}
	
	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(DeltaObjectInfo parent)
	{
		_parent = parent;
	}
}
