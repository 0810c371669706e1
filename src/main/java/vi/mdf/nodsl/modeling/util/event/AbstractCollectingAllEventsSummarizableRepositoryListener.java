package vi.mdf.nodsl.modeling.util.event;

import java.util.List;
import java.util.function.Consumer;

import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

/**
 * A Listener for a set of created, deleted, changed or moved objects.
 * Derive from this class and implement {@code eventsOccured}
 *
 */
@Deprecated
public abstract class AbstractCollectingAllEventsSummarizableRepositoryListener extends AbstractSummarizableRepositoryListener {

	
	/**
	 * Wraps a handler as a listener, so callers need no subclass; the handler gets the whole event
	 * list in one call.
	 */
	public static AbstractRepositoryListener create(Consumer<List<MDFFeatureEvent>> eventHandler) {
		return new AbstractCollectingAllEventsSummarizableRepositoryListener() {

			
			@Override
			public void eventsOccured(List<MDFFeatureEvent> events) {
				eventHandler.accept(events);
			}
		};
	}
	
	/**
	 * @return Integer.MAX_VALUE
	 */
	@Override
	final public int getMaximumAllowedSingleEvents() {
		// No batch can exceed this, so events always arrive as a list and never as a bare count
		// (the superclass default is 3000).
		return Integer.MAX_VALUE;
	}

	/**
	 * Don't use this! Still part of the interface, must be implemented in 
	 * subclasses of this listener. Will never be used!
	 *
	 * @param e event that occurred
	 */
	@Override
	final public void removed(MDFFeatureEvent e) {
	}

	/**
	 * Don't use this! Still part of the interface, must be implemented in 
	 * subclasses of this listener. Will never be used!
	 *
	 * @param e event that occurred
	 */
	@Override
	final public void propertyChanged(MDFFeatureEvent e) {
	}

	/**
	 * Don't use this! Still part of the interface, must be implemented in 
	 * subclasses of this listener. Will never be used!
	 *
	 * @param e event that occurred
	 */
	@Override
	final public void created(MDFFeatureEvent e) {
	}

	/**
	 * Final and true, and the single-event callbacks are final no-ops, so subclasses see events
	 * only through eventsOccured.
	 */
	@Override
	final public boolean supportsProcessingEventLists() {
		return true;
	}

	@Override
	final public void summarizedEventsOccured(int count) {
	}
}
