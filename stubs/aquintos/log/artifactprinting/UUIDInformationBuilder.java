package aquintos.log.artifactprinting;

/**
 * Stand-in for the host's class UUIDInformationBuilder.
 */
public class UUIDInformationBuilder {
}
