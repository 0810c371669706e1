/*
 * Records which MDF object replaced another, mapping each old object to its new one.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;

public class ReplacedClassifiers
{
	private Map<MDFObject, MDFObject> _replacedClassifiers = new HashMap<>();
	
	public void putReplacedClassifier(MDFObject oldArtifact, MDFObject newArtifact)
	{
		// A second put for the same old object overwrites the earlier replacement.
		_replacedClassifiers.put(oldArtifact, newArtifact);
	}
	
	public MDFObject getReplacedClassifier(MDFObject oldArtifact)
	{
		// Returns null when no replacement was recorded for the object.
		return _replacedClassifiers.get(oldArtifact);
	}
}
