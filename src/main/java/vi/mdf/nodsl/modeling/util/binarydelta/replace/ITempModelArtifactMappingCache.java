package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Interface for a simple cache for {@link TempModelArtifactMapping}s. This interface ensures that
 * the specified implementation is able to handle different target {@link MDFOutermostPackage}s well
 * and just sufficient/appripriate. E.g. an implementation should decide when a cache is not usable
 * anymore and is to reset.
 */
public interface ITempModelArtifactMappingCache
{
	/**
	 * Returns the mappings recorded for the given element.
	 */
	Collection<TempModelArtifactMapping> getMappedTempModelArtifactMappings(MDFObject element);

	/**
	 * Returns the target-model artifacts mapped from the given element of the original model.
	 */
	Collection<MDFObject> getMappedArtifactsInTarget(MDFObject originalElement);
}
