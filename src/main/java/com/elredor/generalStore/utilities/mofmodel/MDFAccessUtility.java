package com.elredor.generalStore.utilities.mofmodel;

import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.IModelAccessSupportKnowledge;

import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IPersistable;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepClassMembers;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.EnumSet;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.IAuthorityRepositoryService;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Utility Methods for detecting which Locks are needed, by all affected Objects of a MDFRelationInfo.
 *
 */
@Keep
@KeepPublicProtectedClassMembers
public class MDFAccessUtility {
	
	/**
	 * SOURCE and TARGET stand for exclusive locks on an endpoint, the *_SHARED values for shared
	 * ones. A result may hold any mix of them, including none.
	 */
	@Keep
	@KeepClassMembers
	public static enum Lock {
		SOURCE,
		TARGET,
		SOURCE_SHARED,
		TARGET_SHARED
	}
	
	// used to disable the requiresSharedLock tag
	private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean.getBoolean("disableRequiresSharedLockTag"); //$NON-NLS-1$
	
	/*
	 * Below flags indicate the role and multiplicity of MDFObjects in a relation.
	 * 
	 *  toTargetIsMultiple 			Source has multiple target objects.
	 *  toTargetIsMultipleOrdered 	Source has multiple target objects, and set specified by attribute "toTargetIsOrdered" is ordered.
	 *  toTargetIsTypeOf 			The attribute "toTargetIsTypeOf" is set for this relation.
	 *  toTargetIsComposite 		Source is parent of target object.
	 *  toTargetIsRequiresSharedLock Target object is operating in shared mode.
	 *  toSourceIsMultiple 			Target has multiple source objects.
	 *  toSourceIsMultipleOrdered 	Target has multiple source objects, and set specified by attribute "toSourceIsOrdered" is ordered.
	 *  toSourceIsTypeOf 			The attribute "toSourceIsTypeOf" is set for this relation.
	 *  toSourceIsComposite 		Target is parent of source object.
	 *  toSourceIsRequiresSharedLock Source object is operating in shared mode.
	 *  sourceIsComplexTypeOf 		MDFObject is operating in version mode, on which shared lock is requested.
	 *  targetIsComplexTypeOf 		MDFObject is operating in version mode, on which shared lock is requested.
	 *  toSourceIsIgnoreLock 		This Flag allows deleting both sides of a relation
	 *  toTargetIsIgnoreLock 		This Flag allows deleting both sides of a relation
	 *  toSourceIsOrderRelevant 	This information can be detected automatically from the ArraylistChanger.
	 *  toTargetIsOrderRelevant 	This information can be detected automatically from the ArraylistChanger.
	 *  nonFinalizableServerManaged This Flag is used to mark attributes which might be changed after finalization.
	 *  sourceIsDeleted				The source object is scheduled for remove.
	 *  targetIsDeleted				The target object is scheduled for remove.
	 */
	private static EnumSet<Lock> detectLocks( final boolean toTargetIsMultiple, final boolean toTargetIsMultipleOrdered,
			final boolean toTargetIsTypeOf, final boolean toTargetIsComposite, final boolean toTargetIsRequiresSharedLock,
			final boolean toSourceIsMultiple, final boolean toSourceIsMultipleOrdered, final boolean toSourceIsTypeOf,
			final boolean toSourceIsComposite, final boolean toSourceIsRequiresSharedLock, final boolean sourceIsCheckedOut,
			final boolean targetIsCheckedOut, final boolean sourceIsComplexTypeOf, final boolean targetIsComplexTypeOf,
			final boolean toSourceIsIgnoreLock, final boolean toTargetIsIgnoreLock, final boolean toSourceIsOrderRelevant,
			final boolean toTargetIsOrderRelevant, final boolean nonFinalizableServerManaged,
			final boolean toSourceHasUpperBound, final boolean toTargetHasUpperBound,
			final boolean sourceIsDeleted, final boolean targetIsDeleted, final boolean sourceIsPropagateChangeToParent,
			final boolean targetIsPropagateChangeToParent) {
		
		
		/* 
		 * Default: locking both endpoints
		 * This is a corner use-case, in which we have an association
		 * from one "many" side of a One to Many association
		 * to another "many" side of another One to Many association
		 * also (Many/Many Association, which has also "toSideMultiple" true, will fall into this category...)
		 * 
		 * To state it difficult: from the one to many side:
		 *    - locking both sides is not a problem...
		 * To state it easy:  The one side of the association always needs to be locked...
		 */
		EnumSet<Lock> result = EnumSet.of( Lock.SOURCE, Lock.TARGET );
		
		/* -------------------------------------------------
		 * Check if one side need not be locked.
		 */
		if (toSourceIsMultiple && toTargetIsMultipleOrdered || toSourceIsMultiple && !toTargetIsMultiple) {
			// If the target side holds many sources and the source holds one target, or the
			// source's target list is ordered, only the source keeps an exclusive lock.
			result.remove(Lock.TARGET);
		}
		else if (toTargetIsMultiple && toSourceIsMultipleOrdered || toTargetIsMultiple && !toSourceIsMultiple) {
			// This is the mirror case. It is only tested when the first rule did not apply, so
			// this step never drops both sides.
			result.remove(Lock.SOURCE);
		}

		/* --------------------------------------------------------------------------------
		 * Check if source must be locked shared.
		 */
		if (toSourceIsTypeOf) {
			// An exclusive source lock is kept only for a checked-out complex type. Otherwise it
			// is downgraded to shared. Because of the else-if, toTargetIsTypeOf is ignored
			// whenever toSourceIsTypeOf is set.
			if (sourceIsCheckedOut && sourceIsComplexTypeOf) {
				result.add(Lock.SOURCE);
			} else { // add shared lock in all other cases; facts that source object is not checked out or source object is no complex type can be ignored
				result.remove(Lock.SOURCE);	// released with release of version lock
				result.add(Lock.SOURCE_SHARED);
			}
		}
		/* --------------------------------------------------------------------------------
		 * Check if target must be locked shared.
		 */
		else if (toTargetIsTypeOf) {
			if (targetIsCheckedOut && targetIsComplexTypeOf) {
				result.add(Lock.TARGET);
			} else { // add shared lock in all other cases; facts that target object is not checked out or target object is no complex type can be ignored
				result.remove(Lock.TARGET);	// released with release of version lock
				result.add(Lock.TARGET_SHARED);
			}
		}

		/* ---------------------------------------------------------------------------------------------------------------------------------------
		 * Check if source and/or target must be locked shared.
		 * If order is relevant the composite side must be locked with write lock.
		 */
		if (toSourceIsComposite) {
			if (!toTargetIsMultiple) {
				result.add(Lock.SOURCE);
			} else if (toTargetIsOrderRelevant) {
				result.add(Lock.SOURCE);
				result.remove(Lock.TARGET);
			} else {
				result.remove(Lock.SOURCE);	// released with release of lock
				result.add(Lock.SOURCE_SHARED);
			}
		} else if (toTargetIsComposite) {
			if (!toSourceIsMultiple) {
				result.add(Lock.TARGET);
			} else if (toSourceIsOrderRelevant) {
				result.add(Lock.TARGET);
				result.remove(Lock.SOURCE);
			} else {
				result.remove(Lock.TARGET);	// released with release of lock
				result.add(Lock.TARGET_SHARED);
			}
		}

		// This overrides the earlier steps for exclusive locks. If both flags are set, the result
		// ends with SOURCE_SHARED and TARGET_SHARED, and shared locks added earlier stay.
		if (isRequiresSharedLockTagEnabled()) {
			if (toSourceIsRequiresSharedLock) {
				result.remove(Lock.TARGET);
				result.remove(Lock.SOURCE);
				result.add(Lock.SOURCE_SHARED);
			}
			if (toTargetIsRequiresSharedLock) {
				result.remove(Lock.SOURCE);
				result.remove(Lock.TARGET);
				result.add(Lock.TARGET_SHARED);
			}
		}

		// This has preference of ALL other RequiredLockTags
		if (toSourceIsIgnoreLock) {
			result.remove(Lock.SOURCE);
			result.remove(Lock.SOURCE_SHARED);
		}
		if (toTargetIsIgnoreLock) {
			result.remove(Lock.TARGET);
			result.remove(Lock.TARGET_SHARED);
		}

		// This has preference of ALL other RequiredLockTags and ToSideIsIgnoreLock Tag
		if (nonFinalizableServerManaged) {
			result.remove(Lock.TARGET);
			result.remove(Lock.TARGET_SHARED);
			result.remove(Lock.SOURCE);
			result.remove(Lock.SOURCE_SHARED);
		}
		
		// The flags act crosswise: an upper bound or propagation on the source side forces an
		// exclusive lock on the target, replacing a shared one.
		if (toSourceHasUpperBound || sourceIsPropagateChangeToParent) {
			result.add(Lock.TARGET);
			result.remove(Lock.TARGET_SHARED);
		}
		if (toTargetHasUpperBound || targetIsPropagateChangeToParent) {
			result.add(Lock.SOURCE);
			result.remove(Lock.SOURCE_SHARED);
		}
		
		// Deleted objects of a relation without parent-child-relationship are not locked at all.
		if (!toSourceIsComposite && !toTargetIsComposite && (sourceIsDeleted || targetIsDeleted)) {
			result.remove(Lock.TARGET);
			result.remove(Lock.TARGET_SHARED);
			result.remove(Lock.SOURCE);
			result.remove(Lock.SOURCE_SHARED);
		}
		
		// A new EnumSet is built on every call, so callers may modify it. It may be empty.
		return result;
	}

	/*
	 * @param startObj must not be null
	 * @param roleName must not be null
	 * @return locks for this use case
	 */
	public static EnumSet<Lock> detectAllNecessaryLocks( final MDFObject startObj, final String roleName ) {
		// Without a target object, every target-state flag (checked out, complex type, propagate,
		// scheduled for remove) evaluates to false.
		return detectAllNecessaryLocks( startObj, null, roleName );
	}

	/*
	 * @param startObj must not be null
	 * @param targetObj can be null
	 * @param relationInfo must not be null
	 * @return locks for this use case
	 */
	public static EnumSet<Lock> detectAllNecessaryLocks( final MDFObject startObj, final MDFObject targetObj,
			final MDFRelationInfo relationInfo ) {
		// This is not a removal; ignore-lock then depends only on the objects' own
		// scheduled-for-remove state.
		return detectAllNecessaryLocks(startObj, targetObj, relationInfo, false );
	}

	/*
	 * Note: This method does not release or lock the necessary Locks.
	 * This has to be done after calling this method by using the returned EnumSet.
	 * 
	 * @param startObj must not be null
	 * @param targetObj can be null
	 * @param relationInfo must not be null
	 * @return locks for this use case
	 */
	public static EnumSet<Lock> detectAllNecessaryLocks( final MDFObject startObj, final MDFObject targetObj,
			final MDFRelationInfo relationInfo, final boolean forRemove) {
	        	
	    /*
		 *  This Flag indicates that the Source Object has multiple target objects.
		 */
		final boolean sourceIsMultiple				= relationInfo.isToTargetMultiple();
		
		/*
		 * Used to lock the target object exclusively (in Addition to the source object)
		 *  <AQNodeMDFProperty name="toTargetIsOrdered" type="boolean" initialValue="false"/>
		 */
		final boolean sourceIsMultipleOrdered		= sourceIsMultiple && relationInfo.isToTargetIsOrdered();
		
		/*
		 * Used to lock shared on the target object
		 * <AQNodeMDFProperty name="toTargetIsTypeOf" type="boolean" initialValue="false"/>
		 */
		final boolean sourceIsTypeOf				= relationInfo.isToTargetIsTypeOf();
		
		/*
		 * The Target is a part of the Source... this is interpreted as another method of allocation...
		 * It is also used to propagate object actions to whole parts. 
		 *  <AQNodeMDFProperty name="toTargetIsComposite" type="boolean" initialValue="false"/>
		 */
		final boolean sourceIsComposite				= relationInfo.isToTargetIsComposite();
		
		/*
		 * The Target Object is ReadWriteAccess!!! It should only be locked shared.
		 * !!! <AQNodeMDFProperty name="toTargetRequiresSharedLock" type="boolean" initialValue="false"/>
		 */
		final boolean sourceIsRequiresSharedLock		= relationInfo.isToTargetRequiresSharedLock();
		
		
		/*
		 * The Target Object has multiple source objects.
		 *   <AQNodeMDFProperty name="toSourceMultiple" type="boolean" initialValue="false"/>
		 */
		final boolean targetIsMultiple				= relationInfo.isToSourceMultiple();
		
		/*
		 *   <AQNodeMDFProperty name="toSourceIsOrdered" type="boolean" initialValue="false"/>
		 */
		final boolean targetIsMultipleOrdered        = targetIsMultiple && relationInfo.isToSourceIsOrdered();
		
		/*
		 * Used to lock shared on the source object
		 *   <AQNodeMDFProperty name="toSourceIsTypeOf" type="boolean" initialValue="false"/>
		 */
		final boolean targetIsTypeOf					= relationInfo.isToSourceIsTypeOf();
		
		/*
		 * The Source is a part of the Target... this is interpreted as another method of allocation...
		 * It is also used to propagate object actions to whole parts.
		 *   <AQNodeMDFProperty name="toSourceIsComposite" type="boolean" initialValue="false"/>
		 */
		final boolean targetIsComposite				= relationInfo.isToSourceIsComposite();
		
		/*
		 * The Source Object is ReadWriteAccess!!! It should only be locked shared.
		 * <AQNodeMDFProperty name="toSourceRequiresSharedLock" type="boolean" initialValue="false"/>
		 */
		final boolean targetIsRequiresSharedLock		= relationInfo.isToSourceRequiresSharedLock();
		
		/*
		 * checked out state
		 */
		final boolean sourceIsCheckedOut			= startObj.isCheckedout();
		// A missing target counts as not checked out.
		final boolean targetIsCheckedOut			= targetObj != null && targetObj.isCheckedout();

		/*
		 * complex type (versioning state)
		 */
		final boolean sourceIsComplexTypeOf        = targetIsTypeOf && relationInfo.isToSourceComplexType();
		// A complex type only counts when type-of is set on the same side; on the target side it
		// also needs a target object.
		final boolean targetIsComplexTypeOf        = sourceIsTypeOf && targetObj != null && relationInfo.isToTargetComplexType();
		
		// Note for "toSourceIgnoreLock" / "toTargetIgnoreLock":
		// In BuildTime scenario this is handled by differentiate both sides and lock only one side.
		// At runtime they can be rendered treat them different,
		// e.g. first check if this object is going to be deleted and the ToSourceIgnoreLock attribute is set.
		// Then don't lock both objects, wheras the currently open object (toSideIgnoreLock = false) has to be locked.
		//
		// We need to do that without initiating write locks on currently open objects while a deletion is
		// in progress since this would lead to a deadlock.		
		
		final boolean toSourceIsIgnoreLock = (forRemove || startObj.isScheduledForRemove()) && (relationInfo.isToSourceIgnoreLockForRemove() || isInvisibleAndOtherSideDeleted(startObj, targetObj));
		// With no target object, the invisibility check gets null and returns false, so only the
		// relation's ignore-lock-for-remove flag decides.
		final boolean toTargetIsIgnoreLock = (forRemove || (targetObj != null && targetObj.isScheduledForRemove())) && (relationInfo.isToTargetIgnoreLockForRemove() || isInvisibleAndOtherSideDeleted(targetObj, startObj));
		
		final boolean toSourceIsOrderRelevant = relationInfo.isToSourceOrderRelevant();
		final boolean toTargetIsOrderRelevant = relationInfo.isToTargetOrderRelevant();
		
		final boolean nonFinalizableServerManaged		= relationInfo.isNonFinalizableServerManaged();
		
		final boolean toSourceHasUpperBound		= relationInfo.isToSourceHasUpperBound();
		final boolean toTargetHasUpperBound		= relationInfo.isToTargetHasUpperBound();
		// With forRemove and no target object, the target counts as deleted. Unless a composite
		// flag is set, the result is then empty.
		final boolean sourceIsDeleted			= isDeleted(startObj, forRemove);
		final boolean targetIsDeleted			= isDeleted(targetObj, forRemove);
		// Propagation to the parent only matters when that side is composite; on the target side
		// it also needs a target object.
		final boolean sourceIsPropagateChangeToParent 		= sourceIsComposite  && startObj.mdfGetClass().isPropagateChangeToParent();
		final boolean targetIsPropagateChangeToParent 		= targetIsComposite  && targetObj != null && targetObj.mdfGetClass().isPropagateChangeToParent();
		
		// Local sourceX values go positionally into detectLocks' toTargetX parameters and targetX
		// into toSourceX. The argument order must match the parameter list exactly.
		return detectLocks( sourceIsMultiple, sourceIsMultipleOrdered, sourceIsTypeOf,
                sourceIsComposite, sourceIsRequiresSharedLock, targetIsMultiple, targetIsMultipleOrdered,
                targetIsTypeOf, targetIsComposite, targetIsRequiresSharedLock, sourceIsCheckedOut,
                targetIsCheckedOut, sourceIsComplexTypeOf, targetIsComplexTypeOf, toSourceIsIgnoreLock,
                toTargetIsIgnoreLock, toSourceIsOrderRelevant, toTargetIsOrderRelevant, nonFinalizableServerManaged,
                toSourceHasUpperBound, toTargetHasUpperBound, sourceIsDeleted, targetIsDeleted,
				sourceIsPropagateChangeToParent, targetIsPropagateChangeToParent);
	}
	
	/**
	 * A null object counts as deleted only during a removal. Objects that are not IPersistable
	 * never count as deleted.
	 */
	private static boolean isDeleted(ICheckoutable objectToCheck, boolean forRemove) {
		if (objectToCheck == null && forRemove) {
			return true;
		}
		if (objectToCheck instanceof IPersistable) {
			IPersistable persistable = (IPersistable) objectToCheck;
			return persistable.isScheduledForRemove();
		}
		return false;
	}
	
	/**
	 * Handle association without parent-relation or equivalent. An object which is currently deleted can't be returned by any query.
	 * This implementation close the gap for ToSideIsIgnoreLockForRemove attribute by using authority management.
	 * It is usually fulfilled when this method is called with parameters ( startObj, targetObj ) and ( targetObj, startObj )
	 * for the same relation.
	 *  
	 * @param objectToBeInvisible
	 * @param objectToRemoved
	 * @return true if source object is invisible because it was one side of a relation on which the removal was initiated and is now completely deleted. 
	 */
	private static boolean isInvisibleAndOtherSideDeleted(ICheckoutable objectToBeInvisible, ICheckoutable objectToRemoved) {
		// This returns false unless the second object is IPersistable and scheduled for remove. A
		// first object that is not an MDFObject is never invisible.
		boolean scheduledForRemove = false;
		if (objectToRemoved instanceof IPersistable) {
			IPersistable iPersistable = (IPersistable) objectToRemoved;
			scheduledForRemove = iPersistable.isScheduledForRemove();
		}
		if (!scheduledForRemove) {
			return false;
		}
		
		// other object is scheduled for remove
		
		boolean isInvisible = false;
		if (objectToBeInvisible instanceof MDFObject) {
			MDFObject mdfObject = (MDFObject) objectToBeInvisible;
			isInvisible = isInvisibleCheckWithEnabledAuthority(mdfObject);
		}
		return isInvisible;
	}

	/*
	 * @param startObj must not be null
	 * @param targetObj can be null
	 * @param roleName must not be null
	 * @return locks for this use case
	 */
	public static EnumSet<Lock> detectAllNecessaryLocks( final MDFObject startObj, final MDFObject targetObj, final String roleName ) {
		// The role name is shortened before lookup. An unknown role raises a RuntimeException
		// instead of returning null.
		final MDFRelationInfo relationInfo = startObj.mdfGetClass().mdfGetRelationInfo(MDFObjectUtil.shortenName(roleName));
		if (relationInfo != null) {
			return detectAllNecessaryLocks( startObj, targetObj, relationInfo );
		}
		else {
			throw new RuntimeException("MDFRelationInfo is not supported by this metamodel!");
		}
	}

	@SneakyThrows
	public static boolean hasWriteAccessIfNothingLocked(MDFOutermostPackage pakkage, MDFClass<?> mofClass, String attrName) {
    	// The package must be an IInternalMDFOutermostPackage, or the cast fails. Authority
    	// management is active only inside this try block.
    	try (MDFAutoCloseable obj = ((IInternalMDFOutermostPackage)pakkage).execWithAuthorityManagementEnabled();) {
    		return mofClass.hasWriteAccessIfNothingLocked(attrName);
    	}
    }
	
	/**
	 * Returns false when there is no database access or no support knowledge, so repositories
	 * without a database report no lock support.
	 */
	public static boolean hasLockSupport(MDFObject mdfObject) {
		MDFOutermostPackage mdfOutermostPackage = mdfObject.mdfGetOutermostPackage();
		IMDFModelAccess<?,?> iMDFModelAccess = mdfOutermostPackage.getDB();
		if(iMDFModelAccess == null)
		{
			return false;
		}
		IModelAccessSupportKnowledge iModelAccessSupportKnowledge = iMDFModelAccess.getDatabaseSupportKnowledge();
		if(iModelAccessSupportKnowledge == null)
		{
			return false;
		}
		return iModelAccessSupportKnowledge.hasLockSupport();
	}
	
	@SneakyThrows
	public static boolean hasWriteAccessCheckWithEnabledAuthority(MDFObject target, String attributeName) {
		IAuthorityRepositoryService schedulerPacket = (IAuthorityRepositoryService)target.mdfGetOutermostPackage();

		// Authority is enabled just for this one write-access check and restored when the
		// closeable is closed.
		try (MDFAutoCloseable closeable = schedulerPacket.execWithTemporaryEnabledAuthority();) {
			return target.hasWriteAccess(attributeName);
		}
	}
	
	@SneakyThrows
	private static boolean isInvisibleCheckWithEnabledAuthority(MDFObject mdfObject) {
		IAuthorityRepositoryService schedulerPacket = (IAuthorityRepositoryService) mdfObject.mdfGetOutermostPackage();

		try (MDFAutoCloseable closeable = schedulerPacket.execWithTemporaryEnabledAuthority();) {
			// An object counts as invisible when it has no read access while authority is enabled.
			return !mdfObject.hasReadAccess();
		}
	}
	
	/**
	 * It is not checked, if the artifact supports this relation type (server side locking)! 
	 */
	public static boolean isAllowedToChangeWithSharedLock(MDFObject artifact, MDFRelationInfo relationInfo) {
		return isAllowedToChangeWithSharedLock(artifact, relationInfo, null);
	}
	
	/**
	 * It is not checked, if the artifact supports this relation type (server side locking)!
	 */
	public static boolean isAllowedToChangeWithSharedLock(MDFObject artifact, MDFRelationInfo relationInfo, Object target) {
		if (relationInfo != null) {
			// This mirrors the composite branch of detectLocks that leads to SOURCE_SHARED. A
			// target that is null or not an MDFObject passes the propagate check.
			if (relationInfo.isToSourceIsComposite()						//must be locked writable via other side to have shared lock on source
					&& relationInfo.isToTargetMultiple() 					//attribute on source 
					&& !relationInfo.isToTargetOrderRelevant() 				//contained/referenced object can be changed at front end
					&& !relationInfo.isToTargetHasUpperBound()				//just to be sure
					&& (!(target instanceof MDFObject) || !((MDFObject)target).mdfGetClass().isPropagateChangeToParent())) {
				return true;
			}
			// When type-of is set, the result is decided here and requiresSharedLock is not
			// consulted. This matches the shared-lock rule of detectLocks' type-of step.
			if (relationInfo.isToSourceIsTypeOf()) {
				return !relationInfo.isToSourceComplexType() || !artifact.isCheckedout();
			}
			if(relationInfo.isToSourceRequiresSharedLock()) {
				return true;
			}
		}
		// A null relationInfo always yields false.
		return false;
	}
	
	
	
	
	/**
	 * by default the requiresSharedLock tag is enabled.<br/>
	 * To disable the tag just set the property -DdisableRequiresSharedLockTag=true.
	 * @return requiresSharedLock is enabled
	 */
	private static boolean isRequiresSharedLockTagEnabled() {
		// The flag is read once, when the class is loaded, so setting the system property later
		// has no effect.
		return !DISABLE_REQUIRES_SHARED_LOCK_TAG;
	}
}
