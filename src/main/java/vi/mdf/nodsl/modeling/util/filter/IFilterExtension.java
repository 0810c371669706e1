package vi.mdf.nodsl.modeling.util.filter;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * A filter that decides whether a model object is kept, e.g. for the instances that
 * {@code AllInstancesProvider} returns.
 */
public interface IFilterExtension {

    /**
     * Filters one object.
     *
     * @param mdfObject the object to filter
     * @param visited the objects already looked at during this filtering, for filters that follow
     *            relations to other objects; a fresh, empty set for each object filtered
     * @return the object if it is kept, or {@code null} to leave it out
     */
    Object filter(MDFObject mdfObject, Set<MDFObject> visited);
}
