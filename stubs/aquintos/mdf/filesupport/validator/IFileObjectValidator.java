package aquintos.mdf.filesupport.validator;

/**
 * Stand-in for the host's validator of file objects (an OSGi service).
 */
public interface IFileObjectValidator {

  /** The validator used when no service is registered. */
  IFileObjectValidator DEFAULT = new IFileObjectValidator() {
  };
}
