package aquintos.mdf.modification;

/**
 * Stand-in for the host's type IRequiredModifiableStatesInformation.
 */
public interface IRequiredModifiableStatesInformation {
}
