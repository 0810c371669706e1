/*
 * Gathers the outcome of loading a scope in three hash sets, created empty by the constructor.
 * These hold the loaded artifacts, the skipped artifacts and the additional scope roots. Adding an
 * object that is already in a set is ignored, and the getters hand out the live sets rather than
 * copies.
 */
package vi.mdf.nodsl.modeling.util.scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Holds the results of a scope loading operation
 *
 */
public class ScopeLoadResult implements IScopeLoadResult {

    /** Contains all additional scope roots */
    private Set<MDFObject> _additionalRootsXmiIds;

    /** Contains all loaded scope artifacts */
    private Collection<MDFObject> _scopeArtifacts;

    /**
     * Only addAsSkipped fills this set, and contains looks at _scopeArtifacts alone, so a skipped
     * object reports false unless it was also added.
     */
    private Collection<MDFObject> _skippedArtifacts;

    /**
     * Constructor for the {@link ScopeLoadResult} class
     */
    public ScopeLoadResult() {
        _additionalRootsXmiIds = new HashSet<>();
        _scopeArtifacts = new HashSet<>();
        _skippedArtifacts = new HashSet<>();
    }

    @Override
    public void add(MDFObject object) {
        _scopeArtifacts.add(object);
    }

    @Override
    public boolean contains(MDFObject mdfObject) {
        return _scopeArtifacts.contains(mdfObject);
    }

    @Override
    public void addAsSkipped(MDFObject target) {
        _skippedArtifacts.add(target);
    }

    @Override
    public Set<MDFObject> getAdditionalScopeRoots() {
        // Callers get the field itself, so any change they make to it alters this result.
        return _additionalRootsXmiIds;
    }

    @Override
    public Collection<MDFObject> getArtifacts() {
        return _scopeArtifacts;
    }

    @Override
    public void addAsNavigable(MDFObject artifact) {
        // Navigable artifacts go into the same set as regular ones, so neither contains nor
        // getArtifacts can tell the two apart.
        add(artifact);
    }

    @Override
    public void addAdditionalScopeRoot(MDFObject root) {
        _additionalRootsXmiIds.add(root);
    }

    @Override
    public void removeAdditionalScopeRoot(MDFObject root) {
        _additionalRootsXmiIds.remove(root);
    }
}
