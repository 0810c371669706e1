/*
 * HashMap that enlists an undo action for each put, putIfAbsent, remove and clear that changes it,
 * but only while its model's undo manager is executing. Each action calls back into the same map
 * to reverse or replay the change. Those calls run while the manager is undoing or redoing, so
 * they are not logged again. The manager is fetched through a provider on every change, so it can
 * be fixed or resolved per call from a context ID.
 */
package vi.mdf.nodsl.modeling.util.undo;

import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * MDFUndoable HashMap
 * <p>
 * Logs put, remove and clear operations
 *
 * @param <K> type of the key in the map
 * @param <V> type of the value in the map
 */
public class MDFUndoableHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = -4279234974666051545L;

    /**
     * Names what undo does: REMOVE undo deletes the key and its redo puts it back, while ADD undo
     * puts the stored value back and its redo deletes the key.
     */
    private enum UndoType {
        REMOVE, ADD
    }

    private class ClearMapUndoAction implements MDFUndoableAction {
        /**
         * A separate copy taken before clearing; undo puts its entries back on top of whatever the
         * map then holds.
         */
        private Map<K, V> _contentBeforeClear;

        public ClearMapUndoAction(Map<K, V> contentBeforeClear) {
            _contentBeforeClear = contentBeforeClear;
        }

        @Override
        public void undo() {
            MDFUndoableHashMap.this.putAll(_contentBeforeClear);
        }

        @Override
        public void redo() {
            MDFUndoableHashMap.this.clear();
        }
    }

    private class ChangeMapUndoAction implements MDFUndoableAction {
        private K _key;
        private V _value;
        private UndoType _type;

        public ChangeMapUndoAction(K key, V value, UndoType type) {
            _key = key;
            _value = value;
            _type = type;
        }

        @Override
        public void undo() {
            if (_type == UndoType.REMOVE) {
                MDFUndoableHashMap.this.remove(_key);
            } else {
                MDFUndoableHashMap.this.put(_key, _value);
            }
        }

        @Override
        public void redo() {
            if (_type == UndoType.REMOVE) {
                MDFUndoableHashMap.this.put(_key, _value);
            } else {
                MDFUndoableHashMap.this.remove(_key);
            }
        }

    }

    /**
     * Transient, so a deserialized map has no provider and logs nothing.
     */
    private transient IMDFUndoManagerProvider _undoManagerProvider;

    private MDFUndoableHashMap(IMDFUndoManagerProvider undoManagerProvider) {
        _undoManagerProvider = undoManagerProvider;
    }

    @Override
    public V put(K key, V value) {
        // HashMap.put returns null both for a new key and for a key that held null, and both cases
        // record only a REMOVE action. Example: putting k->2 over k->1 records ADD(k,1) then
        // REMOVE(k,2), whose undos restore k->1 and delete k.
        V result = super.put(key, value);
        if (result == null) {
            addUndoEvent(new ChangeMapUndoAction(key, value, UndoType.REMOVE));
        } else {
            addUndoEvent(new ChangeMapUndoAction(key, result, UndoType.ADD));
            addUndoEvent(new ChangeMapUndoAction(key, value, UndoType.REMOVE));
        }
        return result;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        V result = super.putIfAbsent(key, value);
        // Logged only when putIfAbsent actually stored the value; if k already maps to 1, nothing
        // changes and nothing is recorded.
        if (result == null) {
            addUndoEvent(new ChangeMapUndoAction(key, value, UndoType.REMOVE));
        }
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Routes each entry through put so every one is logged; HashMap's own putAll stores
        // entries without calling put.
        for (Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V remove(Object key) {
        V value = super.remove(key);
        // A missing key and a key mapped to null both give null here, and neither case is logged.
        if (value != null) {
            @SuppressWarnings("unchecked")
            K transferedKey = (K) key;
            addUndoEvent(new ChangeMapUndoAction(transferedKey, value, UndoType.ADD));
        }
        return value;
    }

    @Override
    public void clear() {
        // Snapshot the entries first, because after super.clear() they are gone; the action is
        // enlisted even if the map was already empty.
        Map<K, V> contentBeforeClear = new HashMap<>(this);
        super.clear();
        addUndoEvent(new ClearMapUndoAction(contentBeforeClear));
    }

    private void addUndoEvent(ChangeMapUndoAction undoAction) {
        if (_undoManagerProvider != null) {
            MDFUndoManager undoManager = _undoManagerProvider.getUndoManager();
            // Skipped while undoing or redoing, which keeps the map's own undo and redo calls from
            // enlisting new actions.
            if (undoManager != null && undoManager.isExecuting() && !undoManager.isUndoing() && !undoManager.isRedoing())
                undoManager.enlistUndo(undoAction);
        }
    }

    private void addUndoEvent(ClearMapUndoAction undoAction) {
        if (_undoManagerProvider != null) {
            MDFUndoManager undoManager = _undoManagerProvider.getUndoManager();
            if (undoManager != null && undoManager.isExecuting() && !undoManager.isUndoing() && !undoManager.isRedoing())
                undoManager.enlistUndo(undoAction);
        }
    }

    /**
     * Creates a new undoable MDFUndoableHashMap
     *
     * @param undoManager The {@link MDFUndoManager} of the model, could be null
     * @return new undoable MDFUndoableHashMap
     */
    public static <K, V> MDFUndoableHashMap<K, V> build(MDFUndoManager undoManager) {
        return build(new DefaultMDFUndoManagerProvider(undoManager));
    }

    public static <K, V> MDFUndoableHashMap<K, V> build(IMDFUndoManagerProvider undoManagerProvider) {
        return new MDFUndoableHashMap<K, V>(undoManagerProvider);
    }

    public static class ContextIDMDFUndoManagerProvider implements IMDFUndoManagerProvider {
        private String _contextID;

        public ContextIDMDFUndoManagerProvider(String contextID) {
            _contextID = contextID;
        }

        @Override
        public MDFUndoManager getUndoManager() {
            // Resolves the outermost package for the context ID on every call, so the current
            // manager is used each time a change is logged.
            return ((IInternalMDFOutermostPackage) MDFLegacyUtilActivator.getDefault()
                    .getOutermostPackageByService(_contextID)).getUndoManager();
        }
    }
}
