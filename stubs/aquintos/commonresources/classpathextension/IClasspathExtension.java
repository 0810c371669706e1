package aquintos.commonresources.classpathextension;

/**
 * Stand-in for the host's classpath extension service: names a bundle whose classes are added to
 * the class path of generated code.
 */
public interface IClasspathExtension {

  String getBundleID();

  /** @return a class of the bundle, or null */
  String getBundleClass();

  boolean isOptional();
}
