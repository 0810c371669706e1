package aquintos.deltamodel;

/**
 * Stand-in for the host's type RelationContainer.
 */
public interface RelationContainer {
}
