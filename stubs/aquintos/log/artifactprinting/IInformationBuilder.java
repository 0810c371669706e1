package aquintos.log.artifactprinting;

/**
 * Stand-in for the host's type IInformationBuilder.
 */
public interface IInformationBuilder {
}
