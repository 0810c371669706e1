package aquintos.mdf.filesupport.validator;

/**
 * Stand-in for the host's type FileActionValidationResult.
 */
public interface FileActionValidationResult {
}
