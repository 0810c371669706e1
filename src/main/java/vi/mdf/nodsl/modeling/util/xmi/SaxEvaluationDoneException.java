package vi.mdf.nodsl.modeling.util.xmi;

import org.xml.sax.SAXException;

/**
 * Thrown by a reader's SAX handler in evaluate mode once the header has been read, to end the
 * parse early; {@link AbstractMDFXMIFileReader#evaluateHeaders} catches it as the normal end of
 * the evaluation.
 */
public class SaxEvaluationDoneException extends SAXException {

	private static final long serialVersionUID = 3620153841950297764L;

	/**
	 * Creates the exception; it carries no message, since it marks no error.
	 */
	public SaxEvaluationDoneException() {
		super();
	}
}
