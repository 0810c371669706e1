package aquintos.utilities;

/**
 * Stand-in for the host's base 62 helpers: non-negative numbers written with the digits 0-9, A-Z,
 * a-z.
 */
public final class Base62Utilities {

  private static final String DIGITS =
      "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  private Base62Utilities() {
  }

  /**
   * @param value a number not below 0
   */
  public static String toBase62(long value) {
    if (value < 0) {
      throw new IllegalArgumentException("Negative value: " + value);
    }
    StringBuilder result = new StringBuilder();
    do {
      result.append(DIGITS.charAt((int) (value % 62)));
      value /= 62;
    } while (value > 0);
    return result.reverse().toString();
  }

  /**
   * @throws NumberFormatException for an empty text, a character outside the digits or overflow
   */
  public static long parseBase62(String text) {
    if (text.isEmpty()) {
      throw new NumberFormatException("Empty base 62 number");
    }
    long result = 0;
    for (int i = 0; i < text.length(); i++) {
      int digit = DIGITS.indexOf(text.charAt(i));
      if (digit < 0) {
        throw new NumberFormatException("Not a base 62 number: " + text);
      }
      result = Math.addExact(Math.multiplyExact(result, 62L), digit);
    }
    return result;
  }
}
