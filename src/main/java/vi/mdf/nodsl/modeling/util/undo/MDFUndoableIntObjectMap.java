/*
 * Wraps a Trove int-to-object map so that changes made through the wrapper are also enlisted as
 * undoable actions with the undo manager from the supplied provider. Reads go straight to the
 * wrapped map. put, putIfAbsent, remove, clear, and the iterator's remove and setValue create
 * ChangeMapUndoAction or ClearMapUndoAction objects, whose undo and redo call back into this same
 * map. The bulk methods putAll, transformValues and retainEntries are built on those calls.
 * Instances are created only through the two build factories, because the constructor is private.
 */
package vi.mdf.nodsl.modeling.util.undo;

import gnu.trove.function.TObjectFunction;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

public class MDFUndoableIntObjectMap<V> implements TIntObjectMap<V>
{

	/// Вспомогательный класс
	private enum UndoType
	{
		/**
		 * For a REMOVE record, undo removes the key and redo puts the stored value back. For an
		 * ADD record, undo puts the value back and redo removes the key.
		 */
		REMOVE,
		ADD
	}

	/// Вспомогательный класс
	private class ClearMapUndoAction implements MDFUndoableAction
	{
		/**
		 * Holds a separate copy of the content taken before clearing. Undo restores it entry by
		 * entry through putAll and put, and redo clears the map again.
		 */
		private TIntObjectMap<V> _contentBeforeClear;

		public ClearMapUndoAction(TIntObjectMap<V> contentBeforeClear)
		{
			_contentBeforeClear = contentBeforeClear;
		}

		@Override
		public void undo()
		{
			MDFUndoableIntObjectMap.this.putAll(_contentBeforeClear);
		}

		@Override
		public void redo()
		{
			MDFUndoableIntObjectMap.this.clear();
		}
	}

	/// Вспомогательный класс
	private class ChangeMapUndoAction implements MDFUndoableAction
	{
		/**
		 * Records one key and value. REMOVE is enlisted for a value that was inserted, and ADD for
		 * a value that was removed or replaced.
		 */
		private int _key;
		private V _value;
		private UndoType _type;

		public ChangeMapUndoAction(int key, V value, UndoType type)
		{
			_key = key;
			_value = value;
			_type = type;
		}

		@Override
		public void undo()
		{
			if(_type == UndoType.REMOVE)
			{
				MDFUndoableIntObjectMap.this.remove(_key);
			}
			else
			{
				MDFUndoableIntObjectMap.this.put(_key,_value);
			}
		}

		@Override
		public void redo()
		{
			if(_type == UndoType.REMOVE)
			{
				MDFUndoableIntObjectMap.this.put(_key,_value);
			}
			else
			{
				MDFUndoableIntObjectMap.this.remove(_key);
			}
		}
	}

	/// Модель отмены операций над объектом
	private transient IMDFUndoManagerProvider _undoManagerProvider;

	/// Обёрнутый Map
	private final TIntObjectMap<V> _wrapped;

	/**
	 * A null provider is allowed, and then addUndoEvent records nothing.
	 */
	private MDFUndoableIntObjectMap(TIntObjectMap<V> wrapped, IMDFUndoManagerProvider undoManagerProvider)
	{
		_wrapped = wrapped;
		_undoManagerProvider = undoManagerProvider;
	}

	@Override
	public int getNoEntryKey()
	{
		return _wrapped.getNoEntryKey();
	}

	@Override
	public int size()
	{
		return _wrapped.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _wrapped.isEmpty();
	}

	@Override
	public boolean containsKey(int key)
	{
		return _wrapped.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return _wrapped.containsValue(value);
	}

	@Override
	public V get(int key)
	{
		return _wrapped.get(key);
	}

	@Override
	public V put(int key, V value)
	{
		// A new key enlists one REMOVE record, and a replaced key enlists two. For example, if 5
		// maps to a, put(5, b) enlists ADD(5,a) and then REMOVE(5,b); undoing them in reverse
		// order removes 5 and then puts a back.
		V oldValue = _wrapped.put(key, value);
		if(oldValue == null)
		{
			addChangeMapUndoEvent(key, value, UndoType.REMOVE);
		}
		else
		{
			addChangeMapUndoEvent(key, oldValue, UndoType.ADD);
			addChangeMapUndoEvent(key, value, UndoType.REMOVE);
		}
		return oldValue;
	}

	@Override
	public V putIfAbsent(int key, V value)
	{
		// A record is made only when the value was actually inserted, shown by a null result; an
		// existing mapping leaves nothing to undo.
		V oldValue = _wrapped.putIfAbsent(key, value);
		if(oldValue == null)
		{
			addChangeMapUndoEvent(key, value, UndoType.REMOVE);
		}
		return oldValue;
	}

	@Override
	public V remove(int key)
	{
		// A null result means nothing was removed, so no record is made.
		V value = _wrapped.remove(key);
		if(value != null)
		{
			addChangeMapUndoEvent(key, value, UndoType.ADD);
		}
		return value;
	}

	@Override
	public void putAll(Map<? extends Integer, ? extends V> map)
	{
		// Each entry goes through this.put so it gets its own records. A null Integer key fails
		// when it is unboxed.
		Set<? extends Map.Entry<? extends Integer,? extends V>> set = map.entrySet();
		for(Map.Entry<? extends Integer, ? extends V> entry : set)
		{
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void putAll(TIntObjectMap<? extends V> map)
	{
		map.forEachEntry((k,v) ->
		{
			put(k,v);
			return true;
		});
	}

	@Override
	public void clear()
	{
		// An empty map records nothing.
		if(size() > 0)
		{
			TIntObjectMap<V> contentBeforeClear;
			// The copy must be taken before the wrapped map is emptied, because it is the only
			// content the undo record can restore.
			contentBeforeClear = new TIntObjectHashMap<>(_wrapped);
			_wrapped.clear();
			addUndoEvent(new ClearMapUndoAction(contentBeforeClear));
		}
	}

	@Override
	public TIntSet keySet()
	{
		// The key set is wrapped so that it cannot change the map without a record; its clear is
		// routed back to this.clear.
		return new UndoableIntSetWrapper(this, _wrapped.keySet());
	}

	@Override
	public int[] keys()
	{
		// Вернуть копию массива из _wrapped, например, вот так:
		return _wrapped.keys();
	}

	@Override
	public int[] keys(int[] array)
	{
		return array == null ? _wrapped.keys() : _wrapped.keys(array);
	}

	@Override
	public Collection<V> valueCollection()
	{
		// The collection is read-only so that values cannot be removed past the undo records.
		return Collections.unmodifiableCollection(_wrapped.valueCollection());
	}

	@Override
	public Object[] values()
	{
		return _wrapped.values();
	}

	@Override
	public V[] values(V[] array)
	{
		return _wrapped.values(array);
	}

	@Override
	public TIntObjectIterator<V> iterator()
	{
		return new TIntObjectIterator<>()
		{
			TIntObjectIterator<V> _wrappedIterator;

			{
				_wrappedIterator = _wrapped.iterator();
			}

			@Override
			public void advance()
			{
				_wrappedIterator.advance();
			}

			@Override
			public boolean hasNext()
			{
				return _wrappedIterator.hasNext();
			}

			@Override
			public void remove()
			{
				// The key and value are read while the iterator still points at the entry, so the
				// ADD record can restore it after the removal.
				int key = key();
				V value = value();
				_wrappedIterator.remove();
				addChangeMapUndoEvent(key, value, UndoType.ADD);
			}

			@Override
			public int key()
			{
				return _wrappedIterator.key();
			}

			@Override
			public V value()
			{
				return _wrappedIterator.value();
			}

			@Override
			public V setValue(V val)
			{
				// Records the change the same way put does for a replaced key: ADD with the old
				// value, then REMOVE with the new one.
				int key = key();
				V oldValue = _wrappedIterator.setValue(val);
				addChangeMapUndoEvent(key, oldValue, UndoType.ADD);
				addChangeMapUndoEvent(key, val, UndoType.REMOVE);
				return oldValue;
			}

		};
	}

	@Override
	public boolean forEachKey(TIntProcedure procedure)
	{
		return _wrapped.forEachKey(procedure);
	}

	@Override
	public boolean forEachValue(TObjectProcedure<? super V> procedure)
	{
		return _wrapped.forEachValue(procedure);
	}

	@Override
	public boolean forEachEntry(TIntObjectProcedure<? super V> procedure)
	{
		return _wrapped.forEachEntry(procedure);
	}

	@Override
	public void transformValues(TObjectFunction<V, V> function)
	{
		// Uses this class's iterator, so every changed value gets its own undo record.
		TIntObjectIterator<V> iterator = iterator();
		while(iterator.hasNext())
		{
			iterator.advance();
			iterator.setValue(function.execute(iterator.value()));
		}
	}

	@Override
	public boolean retainEntries(TIntObjectProcedure<? super V> procedure)
	{
		// Removes through this class's iterator so each dropped entry is recorded. For example, on
		// {1:a, 2:b}, a procedure that keeps only key 1 removes 2, enlists ADD(2,b) and returns
		// true.
		TIntObjectIterator<V> iterator = iterator();
		boolean modified = false;
		while(iterator.hasNext())
		{
			iterator.advance();
			int key = iterator.key();
			V value = iterator.value();
			if(!procedure.execute(key, value))
			{
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	private void addUndoEvent(MDFUndoableAction undoAction)
	{
		// Records only while the manager is executing and is not undoing or redoing. Without this
		// check, the put, remove and clear calls made inside undo() and redo() would enlist new
		// records during replay.
		if(_undoManagerProvider != null)
		{
			MDFUndoManager undoManager = _undoManagerProvider.getUndoManager();
			if (undoManager != null && undoManager.isExecuting() && !undoManager.isUndoing() && !undoManager.isRedoing())
			{
				undoManager.enlistUndo(undoAction);
			}
		}
	}

	private void addChangeMapUndoEvent(int key, V value, UndoType undoType)
	{
		addUndoEvent(new ChangeMapUndoAction(key,value,undoType));
	}

	public static <V> MDFUndoableIntObjectMap<V> build(TIntObjectMap<V> wrapped, MDFUndoManager undoManager)
	{
		// Wraps a plain manager in a DefaultMDFUndoManagerProvider so both factories share one
		// constructor path.
		return build(wrapped,new DefaultMDFUndoManagerProvider(undoManager));
	}

	public static <V> MDFUndoableIntObjectMap<V> build(TIntObjectMap<V> wrapped, IMDFUndoManagerProvider undoManagerProvider)
	{
		return new MDFUndoableIntObjectMap<V>(wrapped, undoManagerProvider);
	}

}
