package vi.mdf.nodsl.modeling.util.event;

import java.util.List;

import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

/**
 * A simple Adapter for listening to Repository events and
 * featuring the SummarizableListenerAdapter.
 * Every method does nothing by default. You should override specific methods,
 * which are relevant for your usecase.
 * 
 * <strong>WARNING:</strong>
 * Do not store MDFFeatureEvents etc as this may lead to memory lacks on long events!
 * You should definitly (summarize and) release object references from the passed events.
 *
 */
public class SummarizableRepositoryListenerAdapter extends AbstractSummarizableRepositoryListener
{
  /**
   * {@inheritDoc} Featured by Summarizable Events.
   */
  @Override
  public boolean supportsProcessingEventLists()
  {
    // Always reports support for event lists. The list and summary hooks in this class do nothing,
    // so a subclass sees nothing unless it overrides them. It must also release event references
    // after each call.
    return true;
  }
 
  /**
   * {@inheritDoc}
   */
  @Override
  public void summarizedEventsOccured(int eventCount)
  {
  }
  
  /**
   * Forwards events for convenience.
   * 
   * <strong>WARNING:</strong>
   * Do not store MDFFeatureEvents etc here as this may lead to memory lacks on long events!
   * You should definitly (summarize and) release object references from the passed events.
   * 
   * @param events List of change events to process.
   */
  public void eventsOccured(List<MDFFeatureEvent> events)
  {
  }
  
  /**
   * Forwards events for convenience.
   * By default does nothing.
   *
   * @param changeEvent The thrown ChangeEvent.
   */
  public void propertyChanged(MDFFeatureEvent changeEvent)
  {
  }
   
  /**
   * Forwards events for convenience.
   * By default does nothing.
   *
   * @param changeEvent The thrown ChangeEvent.
   */
  public void removed(MDFFeatureEvent changeEvent)
  {
  }

  /**
   * Override this specific method, if you need this kind of handling.
   * By default does nothing.
   * 
   * @param changeEvent The thrown ChangeEvent.
   */
  public void created(MDFFeatureEvent changeEvent)
  {
  }
}
