package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.checkout.model.CheckoutType;
import aquintos.mdf.checkout.model.ICheckoutCause;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.mdf.checkout.model.ICheckoutReuseContainer;
import aquintos.uuid.ComposedUUIDParser;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * This class is a memento of the <code>MDFObject</code>s in a MDF file that are
 * candidates for checkout. It is a dumb bean that works as a subject in
 * <code>CheckoutModel</code>.
 * <p>
 * This class also contains some utility functions that apply rules for
 * checking-in over responsibility of setting the variable content. These rules
 * are based on the idea that representative MDF elements get branched, but
 * their functional dependent must be (re-)used. However, these rules only
 * restrict the UI as partially or fully proxy selections are needed.
 */
public class CheckoutProxy implements ICheckoutProxy
{
	/** XML-ID of the referenced MDF element */
	private String _refXmiid;

	/** XML-ID of the referenced parent MDF element */
	private String _refParentXmiid;

	/**
	 * Branch UUID of the referenced element as read from the MDFObject; getOriginalBranch() holds
	 * its display name.
	 */
	private String _originalBranchUUID;

	/** denotes current branch of the referenced element */
	private String _originalBranch;

	/** denotes revision of the referenced element */
	private String _originalRevision;

	/**
	 * A value of "0" (ZERO) marks the proxy as branched. Every change goes through
	 * setTargetRevision so listeners are notified.
	 */
	private String _targetRevision;

	public static final String TARGET_REVISION = "targetRevision";

	/**
	 * Although transient, this value is still written and read by writeInternal and readInternal,
	 * so it survives the explicit stream format.
	 */
	private transient String _targetBranchUUID;

	public static final String TARGET_BRANCH = "targetBranch";

	/** has no real function, but keeps model of all proxies as an directed graph */
	private Set<CheckoutCause> _causes = new HashSet<>();

	/** other side of _causes - keep it for UI */
	private Set<CheckoutCause> _causedBy = new HashSet<>();

	/** context UUID of original MDF object; needed for ref corrections */
	private String _contextUUID;

	/** flag whether the MDFObject is a versioned container root */
	private boolean _versioned;

	/** flag whether the MDFObject is a derivative object */
	private boolean _derivative;

	/** container with reuse instances */
	private CheckoutReuseContainer _reuseContainer;

	/** the model this class belongs to */
	private final CheckoutModel _model;

	/** target revision that marks a proxy as branched */
	private static final String ZERO = "0"; //$NON-NLS-1$

	/**
	 * Leaves _model null, so any method that reaches the model throws a NullPointerException on
	 * this instance. TooManyRootsCheckoutProxy relies on this constructor implicitly.
	 */
	@Deprecated
	CheckoutProxy()
	{
		this._model = null; // FindBugs hint
	}

	/**
	 * No more setters are needed, as the content of instances of this class may
	 * get filled step by step. This means, that this class is not unmodifiable
	 * after the built process.
	 *
	 * @param model
	 *            - the model this class belongs to
	 */
	CheckoutProxy(final CheckoutModel model)
	{
		this._model = Objects.requireNonNull(model);
	}

	/**
	 * Constructor saving the relevant data of the given {@link MDFObject}.
	 * 
	 * @param model
	 *            - the model this class belongs to
	 * @param mdfObject
	 *            - the {@link MDFObject} this proxy presents
	 */
	CheckoutProxy(final CheckoutModel model, final MDFObject mdfObject)
	{
		// Must run first: setTargetRevision below fires through _model, which is only set here.
		this(model);

		setRefXmiid(mdfObject.getXMIID());
		_originalBranch = mdfObject.mdfGetBranchDisplayName();
		_originalBranchUUID = mdfObject.mdfGetBranch();
		_originalRevision = mdfObject.mdfGetRevision();
		// The target starts equal to the original revision, so a fresh proxy counts as branched
		// only if its original revision is already "0".
		setTargetRevision(mdfObject.mdfGetRevision());
		_versioned = mdfObject.mdfIsMDFContainerRoot();
		_contextUUID = ComposedUUIDParser.extractContextUUID(mdfObject.getUUID());
		_derivative = mdfObject.isDerivative();
	}

	@Override
	public String getOriginalBranchUUID()
	{
		return _originalBranchUUID;
	}

	public Set<ICheckoutCause> getCauses()
	{
		return Collections.unmodifiableSet(_causes);
	}

	/**
	 * Records that this proxy causes causedProxy to be checked out. A cause already in the set is
	 * ignored. A new Parent cause replaces the opposite Dependent edge: the first Dependent cause
	 * in the target pointing back at this proxy is dropped from both sides, and only that one is
	 * dropped.
	 */
	public void addCause(final CheckoutType checkOutType, final ICheckoutProxy causedProxy)
	{
		CheckoutCause checkoutCause = new CheckoutCause(checkOutType, causedProxy, this);
		if (_causes.add(checkoutCause))
		{
			if (checkoutCause.getTypeOfCheckout() == CheckoutType.Parent)
			{
				CheckoutProxy toCheckout = (CheckoutProxy) checkoutCause.getToCheckout();
				Iterator<CheckoutCause> iter = toCheckout._causes.iterator();
				while (iter.hasNext())
				{
					ICheckoutCause innerCause = iter.next();
					if (innerCause.getTypeOfCheckout() == CheckoutType.Dependent && innerCause.getToCheckout() == this)
					{
						// remove cause
						iter.remove();
						_causedBy.remove(innerCause);
						return;
					}
				}
			}
		}
	}

	/**
	 * Any other ICheckoutCause implementation is silently ignored.
	 */
	@Override
	public void addCausedBy(final ICheckoutCause causedByProxy)
	{
		if (causedByProxy instanceof CheckoutCause)
		{
			_causedBy.add((CheckoutCause) causedByProxy);
		}
	}

	@Override
	public String getRefXmiid()
	{
		return _refXmiid;
	}

	/**
	 * @param refXmiid
	 *            - global unique identifier of the MDF element
	 */
	public final void setRefXmiid(String refXmiid)
	{
		this._refXmiid = refXmiid;
	}

	@Override
	public String getTargetRevision()
	{
		return _targetRevision;
	}

	/**
	 * @param targetRevision
	 *            - new target revision of the proxy
	 */
	@Override
	public final void setTargetRevision(final String targetRevision)
	{
		String oldValue = this._targetRevision;
		this._targetRevision = targetRevision;
		_model.firePropertyChanged(this, TARGET_REVISION, oldValue, this._targetRevision);
	}

	@Override
	public String getTargetBranch()
	{
		return _model.getBranchName(_targetBranchUUID);
	}

	/**
	 * The name is not stored in this proxy; it is stored in the model under _targetBranchUUID.
	 * Returns the name held there before the change.
	 */
	@Override
	public String setTargetBranch(final String targetBranch)
	{
		String oldValue = _model.getBranchName(_targetBranchUUID);
		_model.setBranchName(_targetBranchUUID, targetBranch);
		return oldValue;
	}

	@Override
	public MDFObject getMDFObject(final MDFOutermostPackage outermostPackage)
	{
		return (MDFObject) outermostPackage.getLoadedXMIID2MDFObject().get(getRefXmiid());
	}

	@Override
	public String getOriginalRevision()
	{
		return _originalRevision;
	}

	@Override
	public String getOriginalBranch()
	{
		return _originalBranch;
	}

	@Override
	public boolean isBranched()
	{
		// A null target revision also gives false.
		return ZERO.equals(_targetRevision);
	}

	@Override
	public CheckoutReuseContainer getReuseContainer()
	{
		return _reuseContainer;
	}

	@Override
	public void setReuseContainer(final ICheckoutReuseContainer reuseContainer)
	{
		// Containers of any other type are ignored, leaving the previous container in place.
		if (reuseContainer instanceof CheckoutReuseContainer)
		{
			_reuseContainer = (CheckoutReuseContainer) reuseContainer;
		}
	}

	public Collection<ICheckoutCause> getCausedBy()
	{
		return Collections.unmodifiableSet(_causedBy);
	}

	@Override
	public boolean isDerivative()
	{
		return _derivative;
	}

	@Override
	public String getTargetBranchUUID()
	{
		return _targetBranchUUID;
	}

	@Override
	public void setTargetBranchUUID(final String targetBranchUUID)
	{
		this._targetBranchUUID = targetBranchUUID;
		_model.addBranchUUID2CheckoutProxyMapping(this, targetBranchUUID);
	}

	/**
	 * A container holding only this proxy does not count; at least two reuses are needed.
	 */
	@Override
	public boolean isReused()
	{
		if (getReuseContainer() == null)
		{
			return false;
		}
		
		if (getReuseContainer().getReuses().size() > 1)
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isVersioned()
	{
		return _versioned;
	}

	@Override
	public String toString()
	{
		// The MULTILINE pattern matches each line of a nested toString, so every line gets
		// indented by four spaces.
		Pattern linePattern = Pattern.compile("^(.*)$", Pattern.MULTILINE); //$NON-NLS-1$

		StringBuilder result = new StringBuilder();
		result.append("CheckOutProxy {\n"); //$NON-NLS-1$
		result.append("  refXmiid: \"").append(_refXmiid).append("\"\n"); //$NON-NLS-1$//$NON-NLS-2$
		result.append("  torigBranch: ").append(_originalBranchUUID).append(" -> \"").append(_originalBranch).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		result.append("  origRevision: \"").append(_originalRevision).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
		result.append("  targetBranch: ").append(_targetBranchUUID).append(" -> \"").append(getTargetBranch()).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		result.append("  targetRevision: \"").append(_targetRevision).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
		result.append("  parentReference: \"").append(_refParentXmiid).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
		result.append("  contextUUID: \"").append(_contextUUID).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
		result.append("  causedBy [\n"); //$NON-NLS-1$
		for (ICheckoutCause causedBy : _causedBy)
		{
			result.append(linePattern.matcher(causedBy.toString()).replaceAll("    $1")).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		result.append("  ]\n"); //$NON-NLS-1$
		result.append("  causes [\n"); //$NON-NLS-1$
		for (ICheckoutCause causes : _causes)
		{
			result.append(linePattern.matcher(causes.toString()).replaceAll("    $1")).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		}
		result.append("  ]\n"); //$NON-NLS-1$
		result.append("}"); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * This method is needed to update refs after checkin.
	 * 
	 * @param reference
	 *            - XML-ID of the parent MDF element
	 */
	public void setParentReference(String reference)
	{
		this._refParentXmiid = reference;
	}

	@Override
	public String getParentReference()
	{
		return this._refParentXmiid;
	}

	@Override
	public String getContextUUID()
	{
		return _contextUUID;
	}

	/**
	 * The field order here must match readInternal exactly. _refXmiid uses plain writeUTF and so
	 * must be non-null, while the other strings carry a presence flag.
	 */
	void writeInternal(final ObjectOutput objectOutput) throws IOException
	{
		objectOutput.writeUTF(_refXmiid);
		writeUTF(objectOutput, _refParentXmiid);
		writeUTF(objectOutput, _originalRevision);
		writeUTF(objectOutput, _originalBranchUUID);
		writeUTF(objectOutput, _originalBranch);
		writeUTF(objectOutput, _targetRevision);
		writeUTF(objectOutput, _targetBranchUUID);
		writeUTF(objectOutput, _contextUUID);
		objectOutput.writeBoolean(_derivative);
		objectOutput.writeBoolean(_versioned);
	}

	void readInternal(final ObjectInput objectInput) throws IOException
	{
		_refXmiid = objectInput.readUTF();
		_refParentXmiid = readUTF(objectInput);
		_originalRevision = readUTF(objectInput);
		_originalBranchUUID = readUTF(objectInput);
		_originalBranch = readUTF(objectInput);
		_targetRevision = readUTF(objectInput);
		_targetBranchUUID = readUTF(objectInput);
		_contextUUID = readUTF(objectInput);
		_derivative = objectInput.readBoolean();
		_versioned = objectInput.readBoolean();
	}

	/**
	 * Causes and reuse containers are shared between proxies, so each one is written in full only
	 * on its first occurrence. That write is a true flag followed by the data, and the object gets
	 * id = map size. Later occurrences write false and that id. readRelations numbers objects in
	 * the same encounter order, so proxies must be read in the order they were written.
	 */
	void writeRelations(final ObjectOutput objectOutput, final Map<CheckoutReuseContainer, Integer> reuseContainers,
	        final Map<ICheckoutCause, Integer> causes) throws IOException
	{

		objectOutput.writeInt(_causes.size());
		for (CheckoutCause cause : _causes)
		{
			internalWriteCause(objectOutput, cause, causes);
		}

		objectOutput.writeInt(_causedBy.size());
		for (CheckoutCause cause : _causedBy)
		{
			internalWriteCause(objectOutput, cause, causes);
		}

		// A false flag with id -1 marks "no container"; the reader finds no entry for -1 and gets
		// null.
		if (_reuseContainer == null)
		{
			objectOutput.writeBoolean(false);
			objectOutput.writeInt(-1);
		}
		else
		{
			Integer reuseContainerIdentifier = reuseContainers.get(_reuseContainer);
			if (reuseContainerIdentifier == null)
			{
				objectOutput.writeBoolean(true);
				// The id is registered before the container is written.
				reuseContainerIdentifier = reuseContainers.size();
				reuseContainers.put(_reuseContainer, reuseContainerIdentifier);
				_reuseContainer.write(objectOutput);
			}
			else
			{
				objectOutput.writeBoolean(false);
				objectOutput.writeInt(reuseContainerIdentifier);
			}
		}
	}

	private static void internalWriteCause(final ObjectOutput objectOutput, final CheckoutCause cause,
	        final Map<ICheckoutCause, Integer> causes) throws IOException
	{
		Integer causeIdentifier = causes.get(cause);
		if (causeIdentifier == null)
		{
			objectOutput.writeBoolean(true);
			causeIdentifier = causes.size();
			causes.put(cause, causeIdentifier);
			cause.write(objectOutput);
		}
		else
		{
			objectOutput.writeBoolean(false);
			objectOutput.writeInt(causeIdentifier);
		}
	}

	/**
	 * Mirror of writeRelations. Ids are assigned by insertion count, so the maps passed in must be
	 * the same instances across all proxies of one stream.
	 */
	void readRelations(final ObjectInput objectInput, final Map<Integer, CheckoutReuseContainer> reuseContainers,
	        final Map<Integer, CheckoutCause> causes) throws IOException, ClassNotFoundException
	{
		int numberOfCauses = objectInput.readInt();
		for (int i = 0; i < numberOfCauses; i++)
		{
			_causes.add(internalReadCause(objectInput, causes));
		}

		numberOfCauses = objectInput.readInt();
		for (int i = 0; i < numberOfCauses; i++)
		{
			_causedBy.add(internalReadCause(objectInput, causes));
		}

		if (objectInput.readBoolean())
		{
			// Reuses are resolved through model.getProxyByXmiid, so the referenced proxies must
			// already be known to the model at this point.
			_reuseContainer = new CheckoutReuseContainer();
			_reuseContainer.read(objectInput, _model);
			reuseContainers.put(reuseContainers.size(), _reuseContainer);
		}
		else
		{
			_reuseContainer = reuseContainers.get(objectInput.readInt());
		}
	}

	private CheckoutCause internalReadCause(final ObjectInput objectInput, final Map<Integer, CheckoutCause> causes)
	        throws ClassNotFoundException, IOException
	{
		CheckoutCause cause;
		if (objectInput.readBoolean())
		{
			cause = new CheckoutCause();
			cause.read(objectInput, _model);
			causes.put(causes.size(), cause);
		}
		else
		{
			cause = causes.get(objectInput.readInt());
		}
		return cause;
	}

	/**
	 * The leading boolean lets null round-trip, which writeUTF alone cannot encode.
	 */
	private static void writeUTF(final ObjectOutput objectOutput, final String value) throws IOException
	{
		if (value != null)
		{
			objectOutput.writeBoolean(true);
			objectOutput.writeUTF(value);
		}
		else
		{
			objectOutput.writeBoolean(false);
		}
	}

	private static String readUTF(final ObjectInput objectInput) throws IOException
	{
		return objectInput.readBoolean() ? objectInput.readUTF() : null;
	}
}
