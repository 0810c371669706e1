package aquintos.mdf.mmregistry;

/**
 * Stand-in for the host's type ISubModelContextKnowledge.
 */
public interface ISubModelContextKnowledge {
}
