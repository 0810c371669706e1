/*
 * No-op base for refused-action listeners: every refusal callback has an empty body and
 * monitorCallingThreadOnly answers false, so a subclass overrides only the refusal kinds it cares
 * about. The two extractDetails overloads build short labels for messages about the refused
 * object, one for featured model objects and one for object proxies.
 * AbstractMDFObjectProxyCollector builds on this class to gather proxies.
 */
package vi.mdf.nodsl.modeling.util.event;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.AbstractUUIDMDFObjectProxy;
import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;

import ru.novosoft.mdf.ext.IMDFRefusedActionListener;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.novosoft.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.novosoft.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.novosoft.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.novosoft.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.novosoft.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.novosoft.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.novosoft.mdf.ext.event.MDFRefusedNotInScopeAction;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.novosoft.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.novosoft.mdf.ext.event.MDFRefusedRelationAccessAction;
import ru.novosoft.mdf.ext.event.RefuseReason;

/**
 * Default implementation for {@link IMDFRefusedActionListener} with a central extractDetails() 
 * method. This class is common to {@link AbstractMDFObjectProxyCollector}
 * - subclass this for any augmented detection of MDFRefused*Actions
 * 
 *
 */
public abstract class AbstractMDFRefusedActionListener implements IMDFRefusedActionListener  {

	@Override
	public void refusedDueReadOnly(MDFRefusedReadOnlyAction action) {
	}

	@Override
	public void refusedDueMissingLock(MDFRefusedMissingLockAction action) {
	}

	@Override
	public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action) {
	}

	/**
	 * Of all the callbacks here, this is the only one that also receives a RefuseReason next to
	 * the action.
	 */
	@Override
	public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason refuseReason) {
	}

	@Override
	public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action) {
	}

	@Override
	public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action) {
	}

	@Override
	public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action) {
	}

	@Override
	public void refusedObjectAccess(MDFRefusedObjectAccessAction action) {
	}

	/**
	 * Overload of refusedObjectAccess for proxy access; Java picks between the two overloads by
	 * the static type of the action argument, so a subclass must override the one matching the
	 * actions it expects.
	 */
	@Override
	public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {
	}

	@Override
	public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action) {
	}

	@Override
	public void refusedObjectChange(MDFRefusedObjectChangeAction action) {
	}

	@Override
	public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action) {
	}

	/**
	 * Answers false here; a subclass that wants refusals from its calling thread only must
	 * override this.
	 */
	@Override
	public boolean monitorCallingThreadOnly() {
		return false;
	}

	@Override
	public void refusedCreationAccess(MDFRefusedCreationAccessAction action) {
	}

	@Override
	public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action) {
	}

	@Override
	public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action) {
	}

	@Override
	public void refusedDueNotInScope(MDFRefusedNotInScopeAction action) {
	}

	@Override
	public void refusedRelationAccess(MDFRefusedRelationAccessAction action) {
	}

	/**
	 * string representation of object's UUID or name
	 * @param source MDF object instance
	 * @return string representation
	 */
	protected String extractDetails(MDFFeatured source) {
		String result;
		
		// Elements of type IM2MModelElement are labelled by UUID in single quotes, for example
		// (UUID: 'a1'). Any other non-null object is labelled by its NLS name without quotes, as
		// (Name: x).
		if(source instanceof IM2MModelElement) {
			result = "(UUID: '" + ((IM2MModelElement)source).getUUID() + "')";
		}else {
			// instanceof is false for null, so a null source always lands in this branch and gives
			// an empty string rather than an exception.
			result = source != null ? "(Name: " + source.refNLSName() + ")" : "";
		}
		
		return result;
	}
	
	/**
	 * string representation of object's UUID or XMIID
	 * @param source MDF object proxy instance
	 * @return string representation
	 */
	protected String extractDetails(AbstractMDFObjectProxy source) {
		String result;
		
		// UUID-based proxies give (UUID: '...') with quotes, while any other proxy gives its XMI
		// id as (XMIID: ...) without quotes. A null proxy fails the instanceof test and yields an
		// empty string.
		if(source instanceof AbstractUUIDMDFObjectProxy) {
			result = "(UUID: '" + ((AbstractUUIDMDFObjectProxy)source).getUuid() + "')";
		}else {
			result = source != null ? "(XMIID: " + source.getXmiid() + ")" : "";
		}
		
		return result;
	}

}
