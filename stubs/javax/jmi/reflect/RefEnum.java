package javax.jmi.reflect;

import java.util.Optional;

/**
 * Stand-in for the host's extended JMI enumeration: implemented by the metamodel's Java enums.
 * Here it also finds a literal of such an enum by its name.
 */
public interface RefEnum {

  /**
   * The constant of the given enum type whose name (or, failing that, whose string form) equals
   * the literal; empty when the type has no such constant or the literal is null.
   */
  static <E extends Enum<?>> Optional<E> findValueOf(Class<E> enumType, String literal) {
    if (enumType == null || literal == null || enumType.getEnumConstants() == null) {
      return Optional.empty();
    }
    for (E constant : enumType.getEnumConstants()) {
      if (constant.name().equals(literal)) {
        return Optional.of(constant);
      }
    }
    for (E constant : enumType.getEnumConstants()) {
      if (literal.equals(constant.toString())) {
        return Optional.of(constant);
      }
    }
    return Optional.empty();
  }
}
