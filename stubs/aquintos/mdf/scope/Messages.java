package aquintos.mdf.scope;

/**
 * Stand-in for the host's class Messages.
 */
public class Messages {
}
