package aquintos.mdf.bridge;

/**
 * Stand-in for the host's detailed result of a model transformation step (e.g. creating a
 * relation through the bridge).
 */
public interface IModelTransformationDetailResult {

  /** The kinds of result of one step. */
  enum DETAILEDTRANSFORMATIONRESULTKIND {
    OK
  }
}
