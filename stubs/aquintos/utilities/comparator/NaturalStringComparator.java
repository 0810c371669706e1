package aquintos.utilities.comparator;

/**
 * Stand-in for the host's natural string comparison: runs of digits compare by their numeric
 * value, so "a2" comes before "a10".
 */
public class NaturalStringComparator {

  /**
   * Compares naturally, ignoring case; strings equal that way compare case-sensitively.
   */
  public int compare(String s1, String s2) {
    int result = compareNatural(s1, s2, false);
    return result != 0 ? result : compareNaturalCaseSensitive(s1, s2);
  }

  /**
   * Compares naturally and case-sensitively.
   */
  public int compareNaturalCaseSensitive(String s1, String s2) {
    return compareNatural(s1, s2, true);
  }

  private static int compareNatural(String s1, String s2, boolean caseSensitive) {
    int i = 0;
    int j = 0;
    while (i < s1.length() && j < s2.length()) {
      char c1 = s1.charAt(i);
      char c2 = s2.charAt(j);
      if (Character.isDigit(c1) && Character.isDigit(c2)) {
        int end1 = digitsEnd(s1, i);
        int end2 = digitsEnd(s2, j);
        int result = compareNumbers(s1.substring(i, end1), s2.substring(j, end2));
        if (result != 0) {
          return result;
        }
        i = end1;
        j = end2;
      } else {
        if (!caseSensitive) {
          c1 = Character.toLowerCase(Character.toUpperCase(c1));
          c2 = Character.toLowerCase(Character.toUpperCase(c2));
        }
        if (c1 != c2) {
          return c1 - c2;
        }
        i++;
        j++;
      }
    }
    return (s1.length() - i) - (s2.length() - j);
  }

  private static int digitsEnd(String s, int start) {
    int end = start;
    while (end < s.length() && Character.isDigit(s.charAt(end))) {
      end++;
    }
    return end;
  }

  /** Compares digit runs by value; equal values with more leading zeros come later. */
  private static int compareNumbers(String n1, String n2) {
    String t1 = n1.replaceFirst("^0+(?=.)", "");
    String t2 = n2.replaceFirst("^0+(?=.)", "");
    if (t1.length() != t2.length()) {
      return t1.length() - t2.length();
    }
    int result = t1.compareTo(t2);
    return result != 0 ? result : n1.length() - n2.length();
  }
}
