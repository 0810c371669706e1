package aquintos.mdf.modification;

/**
 * Stand-in for the host's information about the modifiable states that artifacts require, per
 * context id.
 */
public interface IRequiredModifiableStatesInformation {
}
