package aquintos.mdf.consistencychecks;

/**
 * Stand-in for the host's class Messages.
 */
public class Messages {
}
