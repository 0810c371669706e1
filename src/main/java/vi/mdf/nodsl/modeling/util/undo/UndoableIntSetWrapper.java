/*
 * Presents the key set of an MDFUndoableIntObjectMap as a view that can be read but not edited
 * entry by entry. Reads, iteration and containment checks go to the wrapped Trove set. add,
 * remove, addAll, retainAll and the iterator's remove throw UnsupportedOperationException. clear
 * is sent to the owning undoable map, so clearing keys is recorded for undo like any other clear.
 */
package vi.mdf.nodsl.modeling.util.undo;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.Collection;

public class UndoableIntSetWrapper implements TIntSet
{
	/**
	 * This is used only by clear; every other operation reads _wrappedSet.
	 */
	private MDFUndoableIntObjectMap<?> _undoableMap;
	private TIntSet _wrappedSet;

	/**
	 * The constructor is package-private, so views are created only by the undoable map's keySet.
	 */
	UndoableIntSetWrapper(MDFUndoableIntObjectMap<?> undoableMap, TIntSet wrappedSet)
	{
		_undoableMap = undoableMap;
		_wrappedSet = wrappedSet;
	}

	@Override
	public int getNoEntryValue()
	{
		return _wrappedSet.getNoEntryValue();
	}

	@Override
	public int size()
	{
		return _wrappedSet.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _wrappedSet.isEmpty();
	}

	@Override
	public boolean contains(int entry)
	{
		return _wrappedSet.contains(entry);
	}

	@Override
	public TIntIterator iterator()
	{
		// The iterator only wraps the set's iterator so that removal can be refused.
		return new TIntIterator()
		{
			TIntIterator _iter;

			{
				_iter = _wrappedSet.iterator();
			}

			@Override
			public boolean hasNext()
			{
				return _iter.hasNext();
			}

			@Override
			public void remove()
			{
				// Removing a key here would drop a map entry with no undo record.
				throw new UnsupportedOperationException();
			}

			@Override
			public int next()
			{
				return _iter.next();
			}
		};
	}

	@Override
	public int[] toArray()
	{
		return _wrappedSet.toArray();
	}

	@Override
	public int[] toArray(int[] dest)
	{
		return _wrappedSet.toArray(dest);
	}

	@Override
	public boolean add(int entry)
	{
		// Adding a key alone would create an entry without a value, so it is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(int entry)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		return _wrappedSet.containsAll(collection);
	}

	@Override
	public boolean containsAll(TIntCollection collection)
	{
		return _wrappedSet.containsAll(collection);
	}

	@Override
	public boolean containsAll(int[] array)
	{
		return _wrappedSet.containsAll(array);
	}

	@Override
	public boolean addAll(Collection<? extends Integer> collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(TIntCollection collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int[] array)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(TIntCollection collection)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(int[] array)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		return false;
	}

	@Override
	public boolean removeAll(TIntCollection collection)
	{
		return false;
	}

	@Override
	public boolean removeAll(int[] array)
	{
		return false;
	}

	@Override
	public void clear()
	{
		// Clearing the keys means clearing the map, so the owning map handles it and the
		// ClearMapUndoAction is recorded.
		_undoableMap.clear();
	}

	@Override
	public boolean forEach(TIntProcedure procedure)
	{
		return _wrappedSet.forEach(procedure);
	}

}
