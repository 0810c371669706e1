package vi.mdf.nodsl.modeling.util.event;

import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.event.MDFSummarizableFeatureListener;

/**
 * The single-event callbacks do nothing; events arrive only as lists through eventsOccured.
 */
public abstract class AbstractMDFSummarizableFeatureEventListener implements MDFSummarizableFeatureListener {

	/**
	 * Don't use this! Still part of the interface. Will never be used!
	 *
	 * @param e event that occurred
	 */
	@Override
	public void propertyChanged(MDFFeatureEvent e) {
	}

	/**
	 * Don't use this! Still part of the interface. Will never be used!
	 *
	 * @param e event that occurred
	 */
	@Override
	public void removed(MDFFeatureEvent e) {
	}

	/**
	 * Don't use this! Still part of the interface. Will never be used!
	 *
	 * @param e event that occurred
	 */
	@Override
	public void created(MDFFeatureEvent e) {
	}

	@Override
	public int getMaximumAllowedSingleEvents() {
		// always use list processing
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean supportsProcessingEventLists() {
		return true;
	}

	@Override
	public void summarizedEventsOccured(int count) {
		// Throws rather than silently drop a bare count; a subclass that can receive counts must
		// override this.
		throw new UnsupportedOperationException("Listener needs to check events - use eventsOccured()");
	}

	
}
