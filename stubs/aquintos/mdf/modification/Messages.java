package aquintos.mdf.modification;

/**
 * Stand-in for the host's class Messages.
 */
public class Messages {
}
