package vi.mdf.nodsl.modeling.util.checkout.model;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Collection implementation that presents a union of all collections that were added via
 * addCollection. This collection is unmodifiable
 *
 * @param <T> type of the collection
 */
public class UnionCollection<T> extends AbstractCollection<T>
{
	/**
	 * The added collections are held by reference, so later changes to them show through this
	 * view.
	 */
	private List<Collection<T>> _collections = new ArrayList<>();

	@Override
	public Iterator<T> iterator()
	{
		// Built anew per call from the current list. The returned iterator does not support
		// remove.
		Spliterator<T> unionSpliterator =
				_collections.stream().flatMap(Collection::stream).spliterator();
		return Spliterators.iterator(unionSpliterator);
	}

	@Override
	public int size()
	{
		// Elements present in several collections are counted once per collection, matching what
		// the iterator returns.
		return _collections.stream().mapToInt(Collection::size).sum();
	}

	/**
	 * Adds a collection to the union.
	 *
	 * @param col Collection which should be added to the union
	 */
	public void addCollection(final Collection<T> col)
	{
		// Adding the same collection twice makes its elements appear twice.
		_collections.add(col);
	}

	@Override
	public boolean contains(final Object o)
	{
		return _collections.stream().anyMatch(c -> c.contains(o));
	}
}
