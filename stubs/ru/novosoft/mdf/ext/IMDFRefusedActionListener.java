/*
 * Declares the callbacks that a listener registered with the outermost package's
 * addMDFRefusedActionListener receives, each taking the event class of its kind of refusal. Only
 * refusedFeatureChange also gets a RefuseReason, and refusedObjectAccess is overloaded to take
 * either a plain object action or an object proxy action.
 */
package ru.novosoft.mdf.ext;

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
 * Stand-in for the host's listener to actions the repository refused (missing access rights,
 * locks, scope, dynamic load ...). One callback per kind of refused action.
 */
public interface IMDFRefusedActionListener {

  /** Whether only actions of the thread that registered the listener are reported. */
  boolean monitorCallingThreadOnly();

  void refusedDueReadOnly(MDFRefusedReadOnlyAction action);

  void refusedDueMissingLock(MDFRefusedMissingLockAction action);

  void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action);

  void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason refuseReason);

  void refusedFeatureAccess(MDFRefusedFeatureAccessAction action);

  void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action);

  void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action);

  void refusedObjectAccess(MDFRefusedObjectAccessAction action);

  void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action);

  void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action);

  void refusedObjectChange(MDFRefusedObjectChangeAction action);

  void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action);

  void refusedCreationAccess(MDFRefusedCreationAccessAction action);

  void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action);

  void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action);

  void refusedDueNotInScope(MDFRefusedNotInScopeAction action);

  void refusedRelationAccess(MDFRefusedRelationAccessAction action);
}
