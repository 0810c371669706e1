/*
 * Holds, for each context id, a map from each wrapped artifact to its required modifiable states,
 * the same nested shape that ModifiableStateUtil merges into.
 */
package vi.mdf.nodsl.modeling.util.modification;

import aquintos.mdf.modification.IRequiredModifiableStatesInformation;
import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Information about required modifiable states.
 * 
 *
 */
public class RequiredModifiableStatesInformation extends
		HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> implements
		IRequiredModifiableStatesInformation
{
	/**
	 * Fixed because HashMap is Serializable; changing it breaks reading earlier serialized
	 * instances.
	 */
	private static final long serialVersionUID = -8087264817104110845L;

}
