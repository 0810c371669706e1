package aquintos.commonresources.classpathextension;

/**
 * Stand-in for the host's type IClasspathExtension.
 */
public interface IClasspathExtension {
}
