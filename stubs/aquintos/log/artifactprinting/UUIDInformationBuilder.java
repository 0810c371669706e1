package aquintos.log.artifactprinting;

/**
 * Stand-in for the host's information about an artifact known only by its UUID.
 */
public class UUIDInformationBuilder implements IInformationBuilder {

  private final String _uuid;

  private UUIDInformationBuilder(String uuid) {
    _uuid = uuid;
  }

  public static UUIDInformationBuilder build(String uuid) {
    return new UUIDInformationBuilder(uuid);
  }

  @Override
  public String print() {
    return "--- UUID: " + _uuid + System.lineSeparator();
  }
}
