/*
 * Decides whether an object can be reached from a root of its outermost package through readable
 * composites. It walks the composite chain upward from the object and answers true when the top
 * element is one of the package's roots. It answers false when an element without read access is
 * met first. Each answer is stored in a large LRU cache for every element on the walked path, and
 * root sets are kept per outermost package, so repeated queries on the same tree take few steps.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.utilities.LRUCache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class VisibleUntilRootChecker {
    private LRUCache<MDFObject, Boolean> _visibleTillRootCache;
    private Map<MDFOutermostPackage, Set<MDFObject>> _rootsByOutermost = new HashMap<>();

    public VisibleUntilRootChecker() {
        _visibleTillRootCache = new LRUCache<>();
        _visibleTillRootCache.setCapacity(5000000);
    }

    public boolean isVisibleTillRoot(MDFObject mdfRefObject) {
        Boolean cachedLocal = _visibleTillRootCache.get(mdfRefObject);
        if (cachedLocal != null) {
            return cachedLocal;
        }

        Set<MDFObject> roots = null;

        // Path up to root
        MDFObject child = mdfRefObject;
        Deque<MDFObject> toRootPath = new ArrayDeque<MDFObject>();
        for (MDFObject current = mdfRefObject; current != null; current = current
                .refImmediateComposite()) {

            // A known ancestor result decides the query at once, without caching the path walked
            // so far.
            Boolean cached = _visibleTillRootCache.get(current);
            if (cached != null) {
                return cached;
            }

            // Roots are fetched only at the topmost element, so in practice only that element is
            // tested against them.
            if (roots == null && current.refImmediateComposite() == null) {
                MDFOutermostPackage outermostPackage = mdfRefObject.mdfGetOutermostPackage();
                roots = _rootsByOutermost.computeIfAbsent(outermostPackage,
                        outermost -> outermost.getRoots());
            }
            toRootPath.push(current);

            // The root test comes before the read check, so a root counts as visible even without
            // read access.
            if (roots != null && roots.contains(current)) {
                cacheArtifacts(toRootPath, true);
                return true;
            }

            if (!current.hasReadAccess()) {
                cacheArtifacts(toRootPath, false);
                return false;
            }
            child = current;
        }
        // Reached when the readable top element is not a root; only that element is cached as
        // false.
        _visibleTillRootCache.put(child, false);
        return false;
    }

    /**
     * Stores the same result for every element collected on the path.
     */
    void cacheArtifacts(Deque<MDFObject> artifacts, Boolean value) {
        for (MDFObject artifact : artifacts) {
            _visibleTillRootCache.put(artifact, value);
        }
    }
}
