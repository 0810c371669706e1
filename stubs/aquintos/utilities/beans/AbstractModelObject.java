package aquintos.utilities.beans;

/**
 * Stand-in for the host's class AbstractModelObject.
 */
public class AbstractModelObject {
}
