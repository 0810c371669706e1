package aquintos.utilities.beans;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Stand-in for the host's base of bean-like model objects: keeps property change listeners and
 * fires property changes to them.
 */
public abstract class AbstractModelObject {

  protected final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    _propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    _propertyChangeSupport.removePropertyChangeListener(listener);
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    _propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }
}
