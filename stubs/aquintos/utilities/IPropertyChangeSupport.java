package aquintos.utilities;

import java.beans.PropertyChangeListener;

/**
 * Stand-in for the host's source of property change events.
 */
public interface IPropertyChangeSupport {

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
