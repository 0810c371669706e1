/*
 * Finds the nearest composite ancestor of an object that belongs to a given set of context
 * objects, walking up refImmediateComposite and memoizing the answer for every object visited.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

public class MDFSubModelContextChecker {
	private final Set<MDFObject> _subModelContexts;
	private final Map<MDFObject, MDFObject> _childOfSubContextCache = new HashMap<>();

	public MDFSubModelContextChecker(Set<MDFObject> subModelContexts) {
		_subModelContexts = subModelContexts;
	}

	protected boolean isOfSubContext(MDFObject parent) {
		return _subModelContexts.contains(parent);
	}

	public MDFObject findSubModelContext(MDFObject mdfObject) {
		if (mdfObject == null) {
			return null;
		}
		// containsKey rather than get, because null answers are cached too and must not trigger a
		// new walk.
		if (!_childOfSubContextCache.containsKey(mdfObject)) {
			MDFObject parent = mdfObject.refImmediateComposite();
			if (parent != null) {
				if (isOfSubContext(parent)) {
					// Only ancestors are tested, never the object itself, so a context object maps
					// to its enclosing context.
					_childOfSubContextCache.put(mdfObject, parent);
					return parent;
				}
				else {
					// The recursion caches each ancestor on the way; e.g. C in B in A with A in
					// the set stores B to A and then C to A.
					MDFObject subModelContext = findSubModelContext(parent);
					_childOfSubContextCache.put(mdfObject, subModelContext);
				}
			}
			else {
				_childOfSubContextCache.put(mdfObject, null);
			}
		}
		return _childOfSubContextCache.get(mdfObject);
	}
}
