package aquintos.utilities.string;

/**
 * Stand-in for the host's class AlphabeticalCharacterSequenceGenerator.
 */
public class AlphabeticalCharacterSequenceGenerator {
}
