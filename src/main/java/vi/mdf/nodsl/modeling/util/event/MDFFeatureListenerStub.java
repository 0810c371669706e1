package vi.mdf.nodsl.modeling.util.event;

import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;

/**
 * A simple Adapter for listening to MDFFeature events.
 * <b>Every method</b> does nothing by default. You should override specific methods,
 * which are relevant for your usecase.
 * 
 */
public class MDFFeatureListenerStub implements MDFFeatureListener
{
  /**
   * {@inheritDoc}
   * <b>Does nothing by default.</b>
   */
  @Override
  public void propertyChanged(final MDFFeatureEvent e)
  {
  }
  
  /**
   * {@inheritDoc}
   * <b>Does nothing by default.</b>
   */
  @Override
  public void removed(final MDFFeatureEvent e)
  {
  }
  
  /**
   * {@inheritDoc}
   * <b>Does nothing by default.</b>
   */
  @Override
  public void created(final MDFFeatureEvent e)
  {
  }
}
