package vi.mdf.nodsl.modeling.util;

import java.util.Optional;

import ru.novosoft.mdf.ext.MDFObjectWrapper;

/**
 * Finds the first relevant parent in the core part of the DPM model if the
 * child model object is part of the core.
 */
@FunctionalInterface
public interface IRelevantParentInCoreBoundaryLocator {
	/**
	 * Searches for the first relevant parent (and the relation in between child and parent)
	 * for the given child in a sub-tree which is part of the core part of the model.
	 * @param mdfObjectWrapper the child (initial search start)
	 * @return empty if there is no relevant parent in the core model or the first relevant parent found and the relation
	 *         between the child and the parent
	 */
	Optional<MDFObjectWrapper> findFirstParentInCoreBoundary(MDFObjectWrapper mdfObjectWrapper);
}
