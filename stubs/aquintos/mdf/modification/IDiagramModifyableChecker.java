package aquintos.mdf.modification;

/**
 * Stand-in for the host's type IDiagramModifyableChecker.
 */
public interface IDiagramModifyableChecker {
}
