package aquintos.deltamodel.data;

/**
 * Stand-in for the host's settings of reverting (merging) a binary delta into a model.
 */
public interface IRevertSettings {

  /** Which context relations a revert restores. */
  enum RestoreContextRelationMode {
    /** No context relations are restored. */
    NONE
  }

  /** Whether context attributes of existing objects are overwritten. */
  boolean isOverwriteContextAttributes();

  RestoreContextRelationMode getRestoreContextRelationsMode();

  /** Whether the head is replaced from its predecessor. */
  boolean isHeadReplaceFromPredecessor();
}
