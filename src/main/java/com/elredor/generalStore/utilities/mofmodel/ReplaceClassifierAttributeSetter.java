/*
 * Copies one attribute value from a source object onto the target that replaces it, choosing how
 * to write from the read and write rights both objects report for that attribute name. When the
 * attribute is read-only on both sides, or writable during creation on both sides, the value goes
 * through the target's internal setter with authority management disabled. The remaining
 * combinations write directly, except when the source may write the attribute and the target's
 * class allows writing during creation; then nothing is set.
 */
package com.elredor.generalStore.utilities.mofmodel;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * handles attributes when classifier is replaced.
 */
final class ReplaceClassifierAttributeSetter {
	
	/**
	 * Sets the attribute value on the target depending on the access rights of source and target.
	 * Additionally it handles the case that attribute is in source and
	 * target read-only but you are allowed to set the value via execWithAuthorityMgmtDisabled.
	 */
	@SneakyThrows
	public static void setAttribute(final MDFObjectUtil.ISetterConfiguration configuration) {
		final MDFObject target = configuration.getTarget();
		final String attribute = configuration.getFeature().getName();
		final Object value = configuration.getValue();
		final MDFObject source = configuration.getSource();

		final boolean sourceHasWriteAccess = source.hasWriteAccess(attribute);
		final boolean sourceHasReadAccess = source.hasReadAccess(attribute);
		final boolean targetHasReadAccess = target.hasReadAccess(attribute);
		final boolean targetHasWriteAccess = target.hasWriteAccess(attribute);
		
		// The feature is cast to MDFAttributeInfo for the internal setter, so a configuration
		// carrying any other feature kind fails here with a ClassCastException.
		final MDFAttributeInfo attributeInfo = (MDFAttributeInfo)configuration.getFeature();
		if (isAttributeInSourceAndTargetReadOnly(
				sourceHasReadAccess, sourceHasWriteAccess, 
				targetHasReadAccess, targetHasWriteAccess)) {
			// Example: source and target each report read true and write false; if the source's
			// class also allows writing during creation, the method returns and the target keeps
			// its current value.
			if(isWritableDuringCreation(source, attribute))
				return;
			// The handle is closed when the try block exits, even on an exception, which ties the
			// disabled scope to this single write.
			try(MDFAutoCloseable closable = ((IInternalMDFOutermostPackage)target.mdfGetOutermostPackage()).execWithAuthorityManagementDisabled()) {
				((InternalMDFObject)target).mdfSetValueObject(attributeInfo, value);
			}
		} else if (isAttributeInSourceAndTargetWritableDuringCreation(source, target, attribute)){
			try(MDFAutoCloseable closable = ((IInternalMDFOutermostPackage)target.mdfGetOutermostPackage()).execWithAuthorityManagementDisabled()) {
				((InternalMDFObject)target).mdfSetValueObject(attributeInfo, value);
			}
		} else if (!isAttributeWritableInSourceAndWritableDuringCreationInTarget(target,
				sourceHasWriteAccess, attribute)) {
			((InternalMDFObject)target).mdfSetValueObject(attributeInfo, value);
		}
	}
	
	private static boolean isAttributeInSourceAndTargetWritableDuringCreation(
			MDFObject source, MDFObject target, String attribute) {
		if (isWritableDuringCreation(source, attribute) 
				&& isWritableDuringCreation(target, attribute)) {
			return true;
		}
		return false;
	}
	
	private static boolean isAttributeWritableInSourceAndWritableDuringCreationInTarget(
			MDFObject target, boolean sourceHasWriteAccess, String attribute) {
		if (sourceHasWriteAccess
				&& isWritableDuringCreation(target, attribute)){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks the object's metaclass rather than the instance, through a cached lookup on its
	 * outermost package.
	 */
	private static boolean isWritableDuringCreation(MDFObject object, String attribute) {
		return ((IInternalMDFOutermostPackage)object.mdfGetOutermostPackage()).hasWriteAccessDuringCreationCached(object.mdfGetClass(), attribute);
		
	}
	
	private static boolean isAttributeInSourceAndTargetReadOnly(boolean sourceHasReadAccess,
			boolean sourceHasWriteAccess, boolean targetHasReadAccess,
			boolean targetHasWriteAccess) {
		if (sourceHasReadAccess && !sourceHasWriteAccess
				&& targetHasReadAccess && !targetHasWriteAccess) {
			return true;
		}
		return false;
	}
	
}
