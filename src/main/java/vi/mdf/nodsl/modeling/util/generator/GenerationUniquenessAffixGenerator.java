package vi.mdf.nodsl.modeling.util.generator;

import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates uniqueness affixes for matching to a given regex pattern.
 * <p>
 * The idea is to create a uniqueness generator that will put some sort on
 * "default" generation before some appended element name or similar
 * derivatives.
 *
 */
public final class GenerationUniquenessAffixGenerator {

	public static final String GENERATION_UNIQUENESS_AFFIX = "€";
	/**
	 * Group 1 is the affix sign plus any digits, and group 2 is the rest. For example, "€3Foo"
	 * gives "€3" and "Foo". The backslash makes the affix sign literal.
	 */
	private static final String GENERATION_REGEX = String.format("(\\%s[0-9]*)(.*)", GENERATION_UNIQUENESS_AFFIX); 	
	public static final Pattern GENERATION_REGEX_PATTERN = Pattern.compile(GENERATION_REGEX);
	
	private GenerationUniquenessAffixGenerator(){
		//no instances!
	}	
	
	/**
	 * Builds an uniqueness affix that is unique for a set of affixes.
	 * <p>
	 * Alternatively, there could be a <code>null</code> in the
	 * <code>blackList</code> to indicate that there is already an affix that can
	 * be removed with {@link #stripAffix(String)}.
	 * 
	 * @param blackList
	 *            a set of affixes from which this affix must be different.
	 *            Entry <code>null</code> may be used to signalize that this set
	 *            comprises the full set of valid values and hence the generated
	 *            affix should start with the basic uniqueness affix or no
	 *            value at all.
	 * @return <code>null</code>, if <code>blackList</code> does not contain
	 *         <code>null</code> and hence no affix is necessary or an affix
	 *         compliant to {@link #GENERATION_REGEX_PATTERN} that is not
	 *         contained in <code>blackList</code>.
	 */
	public static String getNextUniqueAffix(Set<String> blackList){
		// Without a null entry the caller needs no affix, so null is returned. Sets that reject
		// null elements may throw on this lookup.
		if(!blackList.contains(null)){
			return null; // since null here means that we must not just substitute a basic affix but we can also null an affix
		}
		
		// Candidates run "€", "€0", "€1" and so on. For example, {null, "€", "€0"} yields "€1".
		String curCandidate = GENERATION_UNIQUENESS_AFFIX;
		int i=0;
		while(blackList.contains(curCandidate)){
			curCandidate = GENERATION_UNIQUENESS_AFFIX + i;
			i++;
		}
		return curCandidate;
	}
	
	/**
	 * Returns the first uniqueness affix which matches the uniqueness check.
	 * 
	 * This method can be used to find an uniqueness affix given a predicate
	 * which determines, if the affix is unique or not.
	 * 
	 * @param uniquenessCheck
	 *            predicate, which determines if the affix is unique.
	 * @param startAffix
	 *            affix which is tested first. May be <code>null</code>.
	 * @return an uniqueness affix which is accepted by the predicate.
	 */
	public static String getNextUniqueAffix(Predicate<String> uniquenessCheck, String startAffix){
		// With a null start the bare affix is tried first. If it is rejected, the loop below then
		// tests null itself before "€0".
		String currentAffix = startAffix;
		if(currentAffix == null){
			if(uniquenessCheck.test(GENERATION_UNIQUENESS_AFFIX)){
				return GENERATION_UNIQUENESS_AFFIX;
			}
		}
		
		int i=0;
		// Loops until the predicate accepts. It never ends if the predicate accepts nothing. With
		// a non-null start, the bare "€" is never tried.
		while(!uniquenessCheck.test(currentAffix)){
			currentAffix = GENERATION_UNIQUENESS_AFFIX + i;
			i++;
		}
		
		return currentAffix;
	}
	
	/**
	 * @return Strips off any generated affix from <code>fqn</code> or
	 *         <code>fqn</code> if {@link #GENERATION_REGEX_PATTERN} does not
	 *         match.
	 */
	public static String stripAffix(String fqn) {
		// find() searches anywhere, so text before the first affix is dropped too. For example,
		// "a€2b" gives "b".
		Matcher matcher = GENERATION_REGEX_PATTERN.matcher(fqn);
		if(matcher.find() && matcher.groupCount() >= 2){
			return matcher.group(2);
		}

		return fqn;
	}

}
