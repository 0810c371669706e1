package aquintos.utilities.service;

/**
 * Stand-in for the host's type IShortTermedServiceUse.
 */
public interface IShortTermedServiceUse<T> {
}
