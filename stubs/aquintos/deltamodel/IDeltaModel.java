package aquintos.deltamodel;

/**
 * Stand-in for the host's type IDeltaModel.
 */
public interface IDeltaModel {
}
