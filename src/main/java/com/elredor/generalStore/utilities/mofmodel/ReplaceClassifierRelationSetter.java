/*
 * Transfers one relation from a source object to its replacement target. Composite relations go
 * through an access check that can reject the change, and all other relations go straight on. Both
 * paths end in setValueInternal, which calls DefaultRelationSetter.setRelation in one of two ways.
 * It calls it normally, or, when the source can read but not write the relation and the target can
 * read it, inside a scope with authority management disabled on the target's outermost package.
 */
package com.elredor.generalStore.utilities.mofmodel;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * handles relations when classifier is replaced.<br>
 * <br>
 * The setting is done by {@link DefaultRelationSetter}; if the relation is read-only
 * in the source, authority management is disabled while setting. There exist several pre checks.
 */
final class ReplaceClassifierRelationSetter {

	public static void setRelation(final RelationSetterConfiguraiton configuration) throws MDFLocalTypeChangeException {
		final MDFRelationInfo relationInfo = configuration.getTargetRelationInfo();

		// The branch is decided by the target relation info, and only the composite path can throw
		// MDFLocalTypeChangeException.
		if (relationInfo.isToSourceIsComposite()) {
			//Composite -> Exception in Relation Setter
			handleCompositeRelation(configuration);
		} else {
			handleFurtherRelations(configuration);
		}
	}
	

	/**
	 * only non-composite relations handled here
	 */
	private static void handleFurtherRelations(final RelationSetterConfiguraiton configuration) {
		final MDFObject target = configuration.getTarget();
		final MDFObject source = configuration.getSource();
		final MDFRelationInfo originalRelationInfo = configuration.getRelationInfo();
		final MDFRelationInfo targetRelationInfo = configuration.getTargetRelationInfo();
		final String sourceRelation = originalRelationInfo.getName();
		final String targetRelation = targetRelationInfo.getName();
		
		// Source rights are queried under the original relation name and target rights under the
		// mapped name, since the two objects may use different relation infos.
		final boolean sourceHasWriteAccess = source.hasWriteAccess(sourceRelation);
		final boolean sourceHasReadAccess = source.hasReadAccess(sourceRelation);
		
		final boolean targetHasReadAccess = target.hasReadAccess(targetRelation);
		final boolean targetHasWriteAccess = target.hasWriteAccess(targetRelation);
		
		setValueInternal(configuration, sourceHasWriteAccess, sourceHasReadAccess,
				targetHasWriteAccess, targetHasReadAccess, target);
	}

	
	private static void handleCompositeRelation(final RelationSetterConfiguraiton configuration) throws MDFLocalTypeChangeException {
		final MDFObject target = configuration.getTarget();
		final MDFObject source = configuration.getSource();
		final MDFRelationInfo originalRelationInfo = configuration.getRelationInfo();
		final MDFRelationInfo targetRelationInfo = configuration.getTargetRelationInfo();
		
		String sourceRelation = originalRelationInfo.getName();
		String targetRelation = targetRelationInfo.getName();
		
		boolean sourceHasWriteAccess = source.hasWriteAccess(sourceRelation);
		boolean sourceHasReadAccess = source.hasReadAccess(sourceRelation);
		
		boolean targetHasReadAccess = target.hasReadAccess(targetRelation);
		boolean targetHasWriteAccess = target.hasWriteAccess(targetRelation);
		
		// Rejects two cases: the source may write but the target may not, or the source is
		// read-only while the target has neither right. Example: source write true with target
		// write false throws whatever the read rights are, while source read true, write false
		// with target read true passes on.
		if ((sourceHasWriteAccess && !targetHasWriteAccess)
				|| (!sourceHasWriteAccess
						&& sourceHasReadAccess
						&& !targetHasWriteAccess
						&& !targetHasReadAccess)) {
			/* the composite relation cannot be transferred to the target
			 * with the access rights the target has for it
			 */
			throw new MDFLocalTypeChangeException(Messages.getString("MDFObjectUtil.localTypeChangeException"));
		}
		
		setValueInternal(configuration, sourceHasWriteAccess, sourceHasReadAccess,
				targetHasWriteAccess, targetHasReadAccess, target);
	}


	/**
	 * decide how to set value based on access rights
	 */
	@SneakyThrows
	private static void setValueInternal(final RelationSetterConfiguraiton configuration,
			final boolean sourceHasWriteAccess,
			final boolean sourceHasReadAccess,
			final boolean targetHasWriteAccess,
			final boolean targetHasReadAccess, 
			final MDFObject target) {
		
		// Read-only in source and target: authority management is disabled so the setter can still
		// write the target.
		if (isRelationInSourceAndTargetReadOnly(
				sourceHasReadAccess, sourceHasWriteAccess, 
				targetHasReadAccess, targetHasWriteAccess)) {
			// Closing the returned handle at the end of the try, including on exception, ends the
			// disabled scope around this one call.
			try (MDFAutoCloseable closable = ((IInternalMDFOutermostPackage)target.mdfGetOutermostPackage()).execWithAuthorityManagementDisabled()){
				DefaultRelationSetter.setRelation(configuration);
			}
		} else if (isWritableInTargetAndReadOnlyInSource(
				sourceHasReadAccess, sourceHasWriteAccess,
				targetHasReadAccess, targetHasWriteAccess)){
			// Same handling when the target is writable but the source is read-only, so together
			// the two branches cover every case where the source reads without writing and the
			// target reads.
			try (MDFAutoCloseable closable = ((IInternalMDFOutermostPackage)target.mdfGetOutermostPackage()).execWithAuthorityManagementDisabled()){
				DefaultRelationSetter.setRelation(configuration);
			}
		} else {
			// All other combinations, including source and target both writable, call the setter
			// with authority management unchanged.
			DefaultRelationSetter.setRelation(configuration);
		}
	}
	
	
	/**
	 * evaluate if relation is readonly in target and source
	 */
	private static boolean isRelationInSourceAndTargetReadOnly(
			final boolean sourceHasReadAccess, final boolean sourceHasWriteAccess,
			final boolean targetHasReadAccess, final boolean targetHasWriteAccess) {
		if (sourceHasReadAccess && !sourceHasWriteAccess
				&& targetHasReadAccess && !targetHasWriteAccess) {
			return true;
		}
		return false;
	}
	
	/**
	 * Differs from the read-only test only in requiring write access on the target.
	 */
	private static boolean isWritableInTargetAndReadOnlyInSource(
			final boolean sourceHasReadAccess, final boolean sourceHasWriteAccess,
			final boolean targetHasReadAccess, final boolean targetHasWriteAccess) {
		if (sourceHasReadAccess && !sourceHasWriteAccess
				&& targetHasReadAccess && targetHasWriteAccess) {
			return true;
		}
		return false;
	}
}
