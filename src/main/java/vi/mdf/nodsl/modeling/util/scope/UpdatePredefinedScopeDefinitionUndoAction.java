/*
 * An undoable record of a change to a predefined scope's definition. It keeps the scope and the
 * definitions from before and after the change, and undo and redo each reapply one of them through
 * setScopeDefinition.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IScopeDefinition;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

public class UpdatePredefinedScopeDefinitionUndoAction implements MDFUndoableAction
{
    private MDFPredefinedScope _scope;
    private IScopeDefinition   _newScopeDefinition;
    private IScopeDefinition   _oldScopeDefinition;

    protected UpdatePredefinedScopeDefinitionUndoAction(MDFPredefinedScope scope, IScopeDefinition newScopeDefinition, IScopeDefinition oldScopeDefiniton)
    {
        _scope           = scope;
        _newScopeDefinition   = newScopeDefinition;
        _oldScopeDefinition = oldScopeDefiniton;
    }

    @Override
    public void undo()
    {
        // Restores the definition held before the change; redo reapplies the new one, so the two
        // calls can alternate.
        _scope.setScopeDefinition(_oldScopeDefinition);
    }

    @Override
    public void redo()
    {
        _scope.setScopeDefinition(_newScopeDefinition);
    }
}
