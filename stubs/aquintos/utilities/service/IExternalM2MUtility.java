package aquintos.utilities.service;

/**
 * Stand-in for the host's marker of a utility that model-to-model transformations may call.
 */
public interface IExternalM2MUtility {
}
