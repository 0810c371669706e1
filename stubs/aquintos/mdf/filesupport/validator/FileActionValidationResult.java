package aquintos.mdf.filesupport.validator;

/**
 * Stand-in for the host's result of validating a file action; only passed on here.
 */
public interface FileActionValidationResult {
}
