package aquintos.log.artifactprinting;

/**
 * Stand-in for the host's builder of log information about an artifact.
 */
public interface IInformationBuilder {

  /** @return the information as text, one line per item */
  String print();
}
