package aquintos.mdf;

/**
 * Stand-in for the host's type ICloneEnvironment.
 */
public interface ICloneEnvironment {
}
