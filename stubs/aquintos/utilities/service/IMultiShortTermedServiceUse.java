package aquintos.utilities.service;

/**
 * Stand-in for the host's type IMultiShortTermedServiceUse.
 */
public interface IMultiShortTermedServiceUse<T> {
}
