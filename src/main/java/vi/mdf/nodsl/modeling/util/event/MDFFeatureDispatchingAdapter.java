package vi.mdf.nodsl.modeling.util.event;

import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;

/**
 * A simple Adapter for listening to MDFFeature events.
 * <b>Every method</b> does nothing by default. You should override specific methods,
 * which are relevant for your usecase.
 * 
 */
public class MDFFeatureDispatchingAdapter implements MDFFeatureListener
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void propertyChanged(final MDFFeatureEvent e)
  {
    // Dispatches by the event type code.
    switch (e.getType())
    {
      // Two different type codes both route to itemAdded. A subclass cannot tell them apart
      // without checking e.getType() itself.
      case 5:
        itemAdded(e);
        break;
      case 8:
        itemAdded(e);
        break;
      // Likewise, two codes both route to itemRemoved.
      case 6:
        itemRemoved(e);
        break;
      case 10:
        itemRemoved(e);
        break;
      case 7:
        itemSet(e);
        break;
      case 2:
        propertySet(e);
        break;
      // Any other code is dropped silently. Overriding only the item and property hooks never sees
      // those events.
      default:
        break;
    }
  }
  
  /**
   * See {@link MDFFeatureEvent#PROPERTY_SET}. Ignored by default!
   * 
   * @param e Event for Setting of an propertySet
   */
  public void propertySet(final MDFFeatureEvent e)
  {
  }
  
  /**
   * See {@link MDFFeatureEvent#ITEM_ADDED} or {@link MDFFeatureEvent#ITEM_ADDED_AT}. Ignored by default!
   * 
   * @param e Event for adding a item.
   */
  public void itemAdded(final MDFFeatureEvent e)
  {
  }
  
  /**
   * See {@link MDFFeatureEvent#ITEM_REMOVED} or {@link MDFFeatureEvent#ITEM_REMOVED_AT}. Ignored by default!
   * 
   * @param e Event for Removal of an item.
   */
  public void itemRemoved(final MDFFeatureEvent e)
  {
  }
  
  /**
   * See {@link MDFFeatureEvent#ITEM_SET}. Ignored by default!
   * 
   * @param e Event for Setting of an item.
   */
  public void itemSet(final MDFFeatureEvent e)
  {
  }
  
  /**
   * {@inheritDoc}
   * <b>Ignored by default.</b>
   */
  @Override
  public void removed(final MDFFeatureEvent e)
  {
  }
  
  /**
   * {@inheritDoc}
   * <b>Ignored by default.</b>
   */
  @Override
  public void created(final MDFFeatureEvent e)
  {
  }
}
