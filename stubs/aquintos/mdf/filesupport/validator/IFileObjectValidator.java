package aquintos.mdf.filesupport.validator;

/**
 * Stand-in for the host's enumeration IFileObjectValidator.
 */
public enum IFileObjectValidator {
}
