package aquintos.uuid;

/**
 * Stand-in for the host's UUID factory: new random UUID strings.
 */
public final class UUIDFactory {

  private UUIDFactory() {
  }

  public static String createUUID() {
    return GUIDgeneration.generate();
  }

  public static String generateGUID() {
    return GUIDgeneration.generate();
  }
}
