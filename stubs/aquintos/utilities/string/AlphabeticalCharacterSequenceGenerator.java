package aquintos.utilities.string;

/**
 * Stand-in for the host's generator of alphabetical sequences: "a", "b", ... "z", "aa", "ab", ...
 * Sequences starting with "xml" (reserved for XML prefixes) are skipped.
 */
public class AlphabeticalCharacterSequenceGenerator {

  private long _next;

  public String getNextSequence() {
    String sequence;
    do {
      sequence = toSequence(_next++);
    } while (sequence.startsWith("xml"));
    return sequence;
  }

  private static String toSequence(long number) {
    StringBuilder result = new StringBuilder();
    long n = number + 1;
    while (n > 0) {
      n--;
      result.append((char) ('a' + n % 26));
      n /= 26;
    }
    return result.reverse().toString();
  }
}
