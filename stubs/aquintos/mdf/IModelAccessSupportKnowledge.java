package aquintos.mdf;

/**
 * Stand-in for the host's type IModelAccessSupportKnowledge.
 */
public interface IModelAccessSupportKnowledge {
}
