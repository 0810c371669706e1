package vi.mdf.nodsl.modeling.util.event;

import java.util.Collection;
import java.util.HashSet;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;

/**
 * listener that makes hooking/unhooking easier<br>
 * additionally offers methods to check incoming eventTypes  
 * 
 */
public abstract class AbstractRepositoryListener implements MDFFeatureListener {
	private MDFOutermostPackage _repository;

	/**
	 * hook this IMDFFeatureListener for given MDFOutermostPackage
	 *
	 * @param newRepository repository the IMDFFeatureListener is hooked on
	 */
	public void hook(MDFOutermostPackage newRepository) {
		// newRepository must not be null. Hooking the same repository again does nothing, so the
		// listener is never added twice.
		if (newRepository.equals(_repository)) {
			return;
		}

		// Detach from the old repository before attaching to the new one, so the listener sits on
		// at most one.
		MDFOutermostPackage oldRepository = _repository;
		if (oldRepository != null) {
			oldRepository.removeMDFFeatureListener(this);
		}

		_repository = newRepository;

		newRepository.addMDFFeatureListener(this);
	}
	
	/**
	 * unhook this IMDFFeatureListener for given MDFOutermostPackage
	 */
	public void unhook() {
		// A second call does nothing.
		if (_repository != null) {
			_repository.removeMDFFeatureListener(this);
			_repository = null;
		}
	}
	
	/**
	 * Gets the different event types in the provided event array.
	 *
	 * @param e an array of MDFFeatureEvent elements.
	 * @return different types in the event list.
	 */
	protected Collection<Integer> getDifferentEventTypes(MDFFeatureEvent[] e) {

		// A set, so duplicate types collapse: types 1, 1, 2 give {1, 2}. A null array gives an
		// empty set, and a null element throws NullPointerException.
		Collection<Integer> diffentTypes = new HashSet<Integer>();
		
		if(e == null) {
			return diffentTypes;
		}
		

		for (MDFFeatureEvent element : e) {
			diffentTypes.add(element.getEventType());
		}

		return diffentTypes;

	}
}
