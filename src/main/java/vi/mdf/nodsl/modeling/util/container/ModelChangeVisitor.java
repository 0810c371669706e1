/*
 * Implements every IModelChangeVisitor handler as a no-op, so a subclass overrides only the change
 * kinds it needs. The type parameter is the trigger type passed as the first argument of each
 * handler. The registered and deregistered hooks receive the outermost package and also do nothing
 * here.
 */
package vi.mdf.nodsl.modeling.util.container;

import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFBranchChange;
import aquintos.core.mm.container.MDFContainerChange;
import aquintos.core.mm.container.MDFContextMappingChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFObjectFlagChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.core.mm.container.MDFRootDeleteChange;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class ModelChangeVisitor<T_Trigger> implements IModelChangeVisitor<T_Trigger> {

	public void registered(MDFOutermostPackage outermostPackage) 
	{
		
	}

	public void deregistered(MDFOutermostPackage outermostPackage) 
	{
		
	}

	/**
	 * Each handler receives the trigger and a typed change object; the base ignores both, so any
	 * change kind a subclass does not override is dropped without effect.
	 */
	@Override
	public void handleCreate(T_Trigger triggeringContainer, MDFCreateChange<T_Trigger> mdfCreateChange) 
	{
		
	}

	@Override
	public void handleDelete(T_Trigger triggeringContainer, MDFDeleteChange<T_Trigger> mdfDeleteChange) 
	{
		
	}

	@Override
	public void handleRootDelete(T_Trigger triggeringContainer, MDFRootDeleteChange<T_Trigger> rootDeleteChange) 
	{
		
	}

	@Override
	public void handleAttributeChange(T_Trigger triggeringContainer, MDFAttributeChange<T_Trigger> mdfAttributeChange) 
	{
		
	}

	@Override
	public void handleRelationChange(T_Trigger triggeringContainer, MDFRelationChange<T_Trigger> mdfRelationChange) 
	{
		
	}

	@Override
	public void handleBranch(T_Trigger triggeringContainer, MDFBranchChange<T_Trigger> mdfBranchChange) 
	{
		
	}

	@Override
	public void handeContextMapping(T_Trigger triggeringContainer, MDFContextMappingChange<T_Trigger> mdfContextMappingChange) 
	{
		
	}

	@Override
	public void handleObjectFlagChange(T_Trigger triggeringContainer, MDFObjectFlagChange<T_Trigger> mdfObjectFlagChange) 
	{
		
	}

	@Override
	public void handleContainerChange(T_Trigger triggeringContainer, MDFContainerChange<T_Trigger> mdfContainerChange) 
	{
		
	}

	@Override
	public boolean notifyForIntermediateEvents() 
	{
		// By default this answers false, so the visitor declines intermediate events unless a
		// subclass overrides this method.
		return false;
	}

}
