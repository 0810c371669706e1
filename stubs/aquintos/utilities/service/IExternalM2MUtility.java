package aquintos.utilities.service;

/**
 * Stand-in for the host's type IExternalM2MUtility.
 */
public interface IExternalM2MUtility {
}
