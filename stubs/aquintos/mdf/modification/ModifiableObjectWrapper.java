package aquintos.mdf.modification;

/**
 * Stand-in for the host's class ModifiableObjectWrapper.
 */
public class ModifiableObjectWrapper {
}
