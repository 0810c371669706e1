/*
 * HashSet that enlists an undo action for each element it actually adds or removes while its
 * model's undo manager is executing, and reports each such change to an optional listener. The
 * undo actions call the set's own add and remove, so undo and redo also reach the listener but are
 * not logged again. Bulk adds and removes go element by element through the same path.
 */
package vi.mdf.nodsl.modeling.util.undo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.collection.IVolatileRelationCollectionChangeListener;

public class MDFUndoableHashSet<K> extends HashSet<K> {
    private static final long serialVersionUID = -4279234974666051545L;

    /**
     * Names what undo does: REMOVE undo takes the element out, ADD undo puts it back; redo does
     * the opposite.
     */
    private enum UndoType {
        REMOVE, ADD
    }

    private class ChangeSetUndoAction implements MDFUndoableAction {
        private K _key;
        private UndoType _type;

        public ChangeSetUndoAction(K key, UndoType keyDeleted) {
            _key = key;
            _type = keyDeleted;
        }

        @Override
        public void undo() {
            if (_type == UndoType.REMOVE) {
                MDFUndoableHashSet.this.remove(_key);
            } else {
                MDFUndoableHashSet.this.add(_key);
            }
        }

        @Override
        public void redo() {
            if (_type == UndoType.REMOVE) {
                MDFUndoableHashSet.this.add(_key);
            } else {
                MDFUndoableHashSet.this.remove(_key);
            }
        }
    }

    private transient IMDFUndoManagerProvider _undoManagerProvider;
    /**
     * Transient like the provider, so after deserialization changes are neither logged nor
     * reported.
     */
    private transient IVolatileRelationCollectionChangeListener _listener;

    private MDFUndoableHashSet(IMDFUndoManagerProvider undoManagerProvider, Set<K> value,
            IVolatileRelationCollectionChangeListener listener) {
        // HashSet's copy constructor inserts through the overridden addAll before the two fields
        // below are set, so initial elements are neither logged nor reported.
        super(value);
        _undoManagerProvider = undoManagerProvider;
        _listener = listener;
    }

    @Override
    public boolean add(K key) {
        // Only a real insertion is logged and reported; adding an element already present returns
        // false and does nothing else.
        boolean add = super.add(key);
        if (add) {
            addUndoEvent(new ChangeSetUndoAction(key, UndoType.REMOVE));
            if (_listener != null) {
                _listener.notifyAdd(key);
            }
        }
        return add;
    }

    @Override
    public boolean remove(Object key) {
        boolean remove = super.remove(key);
        if (remove) {
            @SuppressWarnings("unchecked")
            K transferedKey = (K) key;
            // Undo of this action adds the removed element back.
            addUndoEvent(new ChangeSetUndoAction(transferedKey, UndoType.ADD));
            if (_listener != null) {
                _listener.notifyRemoved(key);
            }
        }
        return remove;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object object : c) {
            // Each element goes through remove so it is logged; a value listed twice in c is
            // removed once and the second call returns false. The inherited removeAll may remove
            // through the iterator instead, which would skip logging.
            changed |= remove(object);
        }
        return changed;
    }

    @Override
    public boolean addAll(Collection<? extends K> c) {
        boolean changed = false;
        // Same per-element routing as removeAll; the result is true if at least one element was
        // new.
        for (K k : c) {
            changed |= add(k);
        }
        return changed;
    }

    private void addUndoEvent(ChangeSetUndoAction undoAction) {
        if (_undoManagerProvider != null) {
            MDFUndoManager undoManager = _undoManagerProvider.getUndoManager();
            // Skipped while undoing or redoing, so replaying an action through add or remove does
            // not enlist another one.
            if (undoManager != null && undoManager.isExecuting() && !undoManager.isUndoing() && !undoManager.isRedoing())
                undoManager.enlistUndo(undoAction);
        }
    }

    /**
     * Creates a new undoable MDFUndoableHashSet
     *
     * @param undoManagerProvider Provider of the {@link MDFUndoManager} of the model, could be null
     * @param value Existing set to add to the HashSet
     * @param listener Listener to listen for changes on the HashSet
     * @return new undoable MDFUndoableHashSet
     */
    public static <K> MDFUndoableHashSet<K> build(IMDFUndoManagerProvider undoManagerProvider, Set<K> value,
            IVolatileRelationCollectionChangeListener listener) {
        return new MDFUndoableHashSet<K>(undoManagerProvider, value, listener);
    }

    public static <K> MDFUndoableHashSet<K> build(IMDFUndoManagerProvider undoManagerProvider) {
        return build(undoManagerProvider, Collections.<K> emptySet(), null);
    }

    public static <K> MDFUndoableHashSet<K> build(IMDFUndoManagerProvider undoManagerProvider,
            IVolatileRelationCollectionChangeListener listener) {
        return build(undoManagerProvider, Collections.<K> emptySet(), listener);
    }

    public static <K> Set<K> build(IMDFUndoManagerProvider undoManagerProvider, Set<K> value) {
        return build(undoManagerProvider, value, null);
    }

    public static <K> MDFUndoableHashSet<K> build(String contextID, IVolatileRelationCollectionChangeListener listener) {
        // Resolves the undo manager from the context ID on each change instead of holding one.
        return build(new MDFUndoableHashMap.ContextIDMDFUndoManagerProvider(contextID), Collections.<K> emptySet(),
                listener);
    }

    public static <K> MDFUndoableHashSet<K> build(String contextID) {
        return build(new MDFUndoableHashMap.ContextIDMDFUndoManagerProvider(contextID));
    }
}
