package aquintos.deltamodel.data;

/**
 * Stand-in for the host's information for reverting (merging) a binary delta into a model: the
 * binary delta and the settings of the revert.
 */
public interface IRevertInfo {

  /** Information about an object of the head model that the revert concerns. */
  class ObjectInfo {
  }

  IBinaryModelWrapper getBinaryModelWrapper();

  IRevertSettings getRevertSettings();
}
