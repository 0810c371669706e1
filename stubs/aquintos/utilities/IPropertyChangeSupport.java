package aquintos.utilities;

/**
 * Stand-in for the host's type IPropertyChangeSupport.
 */
public interface IPropertyChangeSupport {
}
