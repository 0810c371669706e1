package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * The concretizations and the based types in the state before that might be corrupt because they not yet exist
 * 
 * 
 */
public class CorruptAbstractions {
	/**
	 * Pairs are kept in insertion order; duplicates are not filtered.
	 */
	private Collection<Pair<MDFObject, MDFObject>> _abstractionsWithConcretizations = new ArrayList<>();

	/**
	 * Add the corrupt abstraction with the corrupted concretization
	 * @param abstraction
	 * @param concretization
	 */
	public void add(final MDFObject abstraction, final MDFObject concretization) {
		_abstractionsWithConcretizations.add(new Pair<>(abstraction, concretization));
	}

	/**
	 * @return The abstraction which are corrupted and its corrupted concretization
	 */
	public Collection<Pair<MDFObject, MDFObject>> getAbstractionsWithConcretizations() {
		// The read-only view still reflects pairs added later.
		return Collections.unmodifiableCollection(_abstractionsWithConcretizations);
	}

	/**
	 * @return true, if this object defines no corrupt abstractions
	 */
	public boolean isEmpty() {
		return _abstractionsWithConcretizations.isEmpty();
	}

}
