package aquintos.deltamodel;

/**
 * Stand-in for the host's delta model: the record of the changes made to a model (created,
 * changed and removed objects, changed UUIDs, variants ...), which a delta model transformation
 * converts to a binary delta.
 */
public interface IDeltaModel {
}
