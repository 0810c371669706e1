/*
 * Model change visitor that sorts attribute changes by attribute name. "UUID" changes go to
 * handleChangedUuid and "XMIID" changes go to handleChangedXmiid, each with the old and new value
 * as strings. Every other attribute goes to handleNonIDAttributeChangeWithErrorDetection. All
 * three hooks are empty until a subclass overrides them. Because the routing sits in
 * internalHandleAttributeChange, an exception thrown from any hook is stored by the superclass
 * before it is rethrown.
 */
package vi.mdf.nodsl.modeling.util.event;

import aquintos.core.mm.container.MDFAttributeChange;

public abstract class AbstractIDChangesModelChangeVisistorWithErrorDetection<T_Trigger>
		extends AbstractModelChangeVisitorWithErrorDetection<T_Trigger> {

	/**
	 * Abstract {@link ModelChangeVisitor} subclass that detects IDChanges 
	 * and supports exception care:
	 * If an Exception occurs within one of the callbacks, 
	 * it is cought and re-thrown, yet Exception can be obtained from
	 * getException() attribute
	 */
	
	
	public AbstractIDChangesModelChangeVisistorWithErrorDetection() {
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void internalHandleAttributeChange(T_Trigger triggeringContainer, MDFAttributeChange<T_Trigger> mdfAttributeChange) {
		// The double cast drops the trigger type parameter so the change can be handled as
		// MDFAttributeChange<Object>; the container is passed on as a plain Object.
		handleAttributeChangeWithErrorDetection(triggeringContainer, (MDFAttributeChange<Object>) (MDFAttributeChange<?>) mdfAttributeChange);
	}

	protected void handleAttributeChangeWithErrorDetection(
		Object triggeringContainer,
		MDFAttributeChange<Object> mdfAttributeChange) {

		String attributeName = mdfAttributeChange.getAttributeName();
		if (attributeName.equals("UUID")) {
			String oldUuid = (String) mdfAttributeChange._oldValue;
			String newUuid = (String) mdfAttributeChange._newValue;
			
			// A change whose new id is null is dropped, so the id handlers always get a non-null
			// new id, while the old id may still be null.
			if(newUuid == null) {
				return;
			}
			
			handleChangedUuid(oldUuid, newUuid);
		} else if (attributeName.equals("XMIID")) {
			String oldXmiId = (String) mdfAttributeChange._oldValue;
			String newXmiid = (String) mdfAttributeChange._newValue;

			if(newXmiid == null) {
				return;
			}
			
			// Unlike the UUID branch, nothing here compares old and new ids, so equal values are
			// still passed on.
			handleChangedXmiid(oldXmiId, newXmiid);
		} else {
			handleNonIDAttributeChangeWithErrorDetection(triggeringContainer,
					mdfAttributeChange);
		}
	}

	protected void handleNonIDAttributeChangeWithErrorDetection(Object triggeringContainer,
			MDFAttributeChange<Object> mdfAttributeChange) {
		
	}

	protected void handleChangedUuid(String oldUuid, String newUuid) {
		
	}

	protected void handleChangedXmiid(String oldXmiid,String newXmiid) {
	}
	
}
