package vi.mdf.nodsl.modeling.util.checkout.model;

/**
 * Utility Klasse um den Branch-Name generisch anhand dem Suffix zu erkennen und diesen {@link String Suffix} wenn notwendig auch wieder zu entfernen.
 * F&uuml;r Branches: Der Name der Branch bleibt gleich. Jedoch wird am Ende ein Suffix
 * &apos; (&lt;index&gt;)&apos; bzw. tempor&auml;r &apos; (&lt;index&gt;?)&apos; angegeben.
 */
public class CheckoutBranchNameIndexUtil {

    /**
     * String.matches must cover the whole tail from the last " (", so "Main (2) copy" has no
     * index.
     */
    private static final String TEMP_SUFFIX_PATTERN = "\\ \\(\\d+\\?\\)";
    private static final String FINAL_SUFFIX_PATTERN = "\\ \\(\\d+\\)";

    public static final String BRANCH_INDEX_SEPARATOR = " (";
    public static final String BRANCH_INDEX_SUFFIX_START = " (";
    public static final String BRANCH_INDEX_SUFFIX_END = ")";
    public static final String TEMP_BRANCH_NAME_TOKEN = "?";
    /**
     * Format strings: with "Main" and 3 the temporary pattern gives "Main (3?)" and the final one
     * gives "Main (3)".
     */
    public static final String TEMP_BRANCH_NAME_PATTERN = "%s (%d?)";
    public static final String FINAL_BRANCH_NAME_PATTERN = "%s (%d)";
    private static final int DEFAULT_INDEX = 0;

    /**
     * Liefert den Branch-Name ohne Suffix.
     *
     * @param branchNameWithIndex der Branch-Name der nach einem Suffix durchsucht werden soll
     * @return der String ohne einen gefundenen Suffix, sonst der {@code branchNameWithIndex}
     */
    public static String getBranchNameWithoutIndex(final String branchNameWithIndex) {

        // Both patterns look at the same last " (", so "Main (2?)" and "Main (2)" both return
        // "Main". A null name throws NullPointerException in hasIndex, unlike in
        // hasTemporaryIndex.
        int pos = hasIndex(branchNameWithIndex, TEMP_SUFFIX_PATTERN);
        if (pos == -1) {
            pos = hasIndex(branchNameWithIndex, FINAL_SUFFIX_PATTERN);
            if (pos == -1) {
                return branchNameWithIndex;
            }
        }
        return branchNameWithIndex.substring(0, pos);
    }

    /**
     * @param branchName der Branch-Name der nach einem Suffix durchsucht werden soll
     * @return ob der String einen tempor&auml;ren Suffix besitzt
     */
    public static boolean hasTemporaryIndex(final String branchName) {

        if (branchName == null) {
            return false;
        }

        if (hasIndex(branchName, TEMP_SUFFIX_PATTERN) != -1) {
            return true;
        }

        return false;
    }

    /**
     * @param branchNameWithIndex der Branch-Name der geparsed werden soll
     * @return Index, der im Suffix in Klammern enthalten ist, sonst {@code 0}
     */
    public static int getIndexFromBranchName(final String branchNameWithIndex) {

        int index = DEFAULT_INDEX;

        int indexCorrector = 0;
        int pos = hasIndex(branchNameWithIndex, TEMP_SUFFIX_PATTERN);
        if (pos == -1) {
            pos = hasIndex(branchNameWithIndex, FINAL_SUFFIX_PATTERN);
            if (pos == -1) {
                return index;
            }
        } else {
            // Skips the '?' before ')'. For "Main (12?)" start is 6 and the last ')' is at 9, so
            // end becomes 8 and "12" is parsed.
            indexCorrector = 1;
        }
        int start = pos + BRANCH_INDEX_SUFFIX_START.length();
        int end = branchNameWithIndex.lastIndexOf(BRANCH_INDEX_SUFFIX_END) - indexCorrector;

        try {
            index = Integer.parseInt(branchNameWithIndex.substring(start, end));
        } catch (NumberFormatException e) {} // do nothing

        return index;
    }

    /**
     * Pr&uuml;ft, ob der &uuml;bergebene {@link String branchName} den {@link String indexSuffix} besitzt und liefert die Position in {@code branchName} als {@link Integer}.
     * Falls nicht, wird {@code -1} zur&uuml;ckgegeben.
     *
     * @param branchName der {@link String branchName}, in dem das Suffix gesucht werden muss
     * @param indexSuffix ein regul&auml;rer Ausdruck f&uuml;r das Suffix, beginnend mit {@link CheckoutBranchNameIndexUtil#BRANCH_INDEX_SUFFIX_START}
     * @return Position des Suffix im {@code branchName}, sonst {@code -1}
     */
    private static int hasIndex(final String branchName, final String indexSuffix) {

        // Only the last " (" is considered, so an earlier suffix in the name is ignored.
        int lastIndex = branchName.lastIndexOf(BRANCH_INDEX_SEPARATOR);
        if (lastIndex == -1) {
            return lastIndex;
        }

        String sub = branchName.substring(lastIndex);
        if (sub.matches(indexSuffix)) {
            return lastIndex;
        }

        // no correct index found
        return -1;
    }
}
