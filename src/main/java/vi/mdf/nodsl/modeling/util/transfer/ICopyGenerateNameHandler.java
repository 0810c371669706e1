package vi.mdf.nodsl.modeling.util.transfer;

/**
 * Supplies the prefix, postfix and numbering choice used to name a copied element.
 */
public interface ICopyGenerateNameHandler {

	/**
	 * returns the postfix to use for the copy
	 *
	 * @return the postfix
	 */
	public String getPostfixToUse();


	/**
	 * returns the prefix to use for the copy
	 *
	 * @return the prefix
	 */
	public String getPrefixToUse();


	/**
	 * returns if a number shall be generated automatically for the name
	 */
	public boolean isAutomaticNumberGenerationActive();
}
