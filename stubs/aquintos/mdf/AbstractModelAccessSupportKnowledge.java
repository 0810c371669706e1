package aquintos.mdf;

/**
 * Stand-in for the host's class AbstractModelAccessSupportKnowledge.
 */
public class AbstractModelAccessSupportKnowledge {
}
