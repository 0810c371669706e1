/*
 * Base visitor that wraps each change callback of ModelChangeVisitor in a try block. Each handle
 * method delegates to a matching internalHandle hook, and any exception the hook throws is stored
 * in _exception and then rethrown. The caller therefore still sees the failure, and the visitor
 * can report it later through getException. The hooks and the registration callbacks are empty, so
 * subclasses override only the change kinds they need.
 */
package vi.mdf.nodsl.modeling.util.event;

import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFContainerChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.core.mm.container.MDFRootDeleteChange;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

public abstract class AbstractModelChangeVisitorWithErrorDetection<T_Trigger>
		extends ModelChangeVisitor<T_Trigger> {

	/**
	 * Abstract {@link ModelChangeVisitor} subclass that, in contrast to its
	 * superclass, is designed to exception proofing:
	 * If an Exception occurs within one of the callbacks, 
	 * it is cought and re-thrown, yet Exception can be obtained 
	 * from getException() attribute.
	 */
	Exception _exception = null;

	/**
	 * Registration and deregistration do nothing; no state here depends on which package the
	 * visitor is registered on.
	 */
	@Override
	public void registered(MDFOutermostPackage outermostPackage) {
	}

	@Override
	public void deregistered(MDFOutermostPackage outermostPackage) {
	}

	/**
	 * Returns the last exception caught by any handle method, or null if none occurred. It is
	 * never reset, so a later successful change leaves an earlier exception in place.
	 */
	public Exception getException() {
		return _exception;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void handleCreate(T_Trigger triggeringContainer,
			MDFCreateChange<T_Trigger> mdfCreateChange) {
		// Only Exception is caught, so Errors pass through unrecorded. Rethrowing t needs no
		// throws clause because the hook declares no checked exceptions, so only unchecked ones
		// can reach this catch.
		try {
			internalHandleCreate(triggeringContainer, mdfCreateChange);
		} catch (Exception t) {
			_exception = t;
			throw t;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void handleDelete(T_Trigger triggeringContainer,
			MDFDeleteChange<T_Trigger> mdfDeleteChange) {
		try {
			internalHandleDelete(triggeringContainer, mdfDeleteChange);
		} catch (Exception t) {
			_exception = t;
			throw t;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleRootDelete(T_Trigger triggeringContainer,
			MDFRootDeleteChange<T_Trigger> rootDeleteChange) {
		// Unlike the other handle methods, this one is not final, so a subclass may override it
		// and skip the recording of exceptions.
		try {
			internalHandleRootDelete(triggeringContainer, rootDeleteChange);
		} catch (Exception e) {
			_exception = e;
			throw e;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void handleAttributeChange(T_Trigger triggeringContainer,
			MDFAttributeChange<T_Trigger> mdfAttributeChange) {
		try {
			internalHandleAttributeChange(triggeringContainer, mdfAttributeChange);
		} catch (Exception t) {
			_exception = t;
			throw t;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void handleRelationChange(T_Trigger triggeringContainer,
			MDFRelationChange<T_Trigger> mdfRelationChange) {
		try {
			internalHandleRelationChange(triggeringContainer, mdfRelationChange);
		} catch (Exception t) {
			_exception = t;
			throw t;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void handleContainerChange(T_Trigger triggeringContainer,
			MDFContainerChange<T_Trigger> mdfContainerChange) {
		try {
			internalHandleContainerChange(triggeringContainer, mdfContainerChange);
		} catch (Exception t) {
			_exception = t;
			throw t;
		}
	}

	/**
	 * The default hooks do nothing, so a change kind that no subclass handles is silently ignored
	 * and never sets _exception.
	 */
	protected void internalHandleCreate(T_Trigger triggeringContainer,
			MDFCreateChange<T_Trigger> mdfCreateChange) {

	}

	protected void internalHandleDelete(T_Trigger triggeringContainer,
			MDFDeleteChange<T_Trigger> mdfDeleteChange) {

	}

	protected void internalHandleAttributeChange(T_Trigger triggeringContainer,
			MDFAttributeChange<T_Trigger> mdfAttributeChange) {

	}

	protected void internalHandleRelationChange(T_Trigger triggeringContainer,
			MDFRelationChange<T_Trigger> mdfRelationChange) {

	}

	protected void internalHandleContainerChange(T_Trigger triggeringContainer,
			MDFContainerChange<T_Trigger> mdfContainerChange) {

	}

	protected void internalHandleRootDelete(T_Trigger triggeringContainer,
			MDFRootDeleteChange<T_Trigger> mdfRootDeleteChange) {

	}

}
