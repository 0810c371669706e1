/*
 * Maps registered classes to values and resolves a queried class to the value of a registered
 * class that is the same class or a supertype of it. Resolved results are cached, and each
 * register or deregister clears the cache because the change can alter any resolution.
 */
package vi.mdf.nodsl.modeling.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Maps classes to objects; lookups also match subclasses of registered classes and are cached. */
public class CachedClassToObjectMapping<C, O> {
	public static final String SAME_CHILD_EXCEPTION_MESSAGE = "The same child should not exist below the same parent with another parent relation.";
    private final Map<Class<? extends C>, O> _objectByClassCache = new HashMap<>();
    private final Map<Class<? extends C>, O> _objectByClass = new HashMap<>();

    public void register(Class<? extends C> entityClass, O relationInfo) {
        // Only an exact duplicate key throws; a subclass of an already registered class can still
        // be registered.
        if (this._objectByClass.containsKey(entityClass)) {
            throw new RuntimeException(SAME_CHILD_EXCEPTION_MESSAGE);
        }
        this._objectByClass.put(entityClass, relationInfo);
        this._objectByClassCache.clear();
    }

    public void deregister(Class<? extends C> entityClass) {
        this._objectByClass.remove(entityClass);
        this._objectByClassCache.clear();
    }

    public O getObjectByClass(Class<? extends C> entityClass) {
        if (this._objectByClassCache.containsKey(entityClass)) {
            return this._objectByClassCache.get(entityClass);
        }
        // If several registered classes are assignable from the query, the first one in HashMap
        // iteration order wins.
        final Iterator<Map.Entry<Class<? extends C>, O>> iterator = this._objectByClass.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Class<? extends C>, O> entry = iterator.next();
            final Class<? extends C> mappingClass = entry.getKey();
            if (mappingClass.isAssignableFrom(entityClass)) {
                final O mappedObject = entry.getValue();
                this._objectByClassCache.put(entityClass, mappedObject);
                return mappedObject;
            }
        }
        // Misses are not cached, so an unmapped class rescans all entries on every lookup.
        return null;
    }

    /** Returns the map of all registered classes to their objects. */
    public Map<Class<? extends C>, O> getAllRegisteredClassesWithRelationInfo() {
        // The backing map itself is returned, so edits made through it skip the cache clearing.
        return this._objectByClass;
    }

}
