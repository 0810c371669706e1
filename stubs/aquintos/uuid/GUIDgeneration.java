package aquintos.uuid;

import java.util.UUID;

/**
 * Stand-in for the host's GUID generation: a random (type 4) UUID string.
 */
public final class GUIDgeneration {

  private GUIDgeneration() {
  }

  public static String generate() {
    return UUID.randomUUID().toString();
  }
}
