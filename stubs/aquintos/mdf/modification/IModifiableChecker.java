package aquintos.mdf.modification;

/**
 * Stand-in for the host's type IModifiableChecker.
 */
public interface IModifiableChecker {
}
