/*
 * Unchecked exception for model inconsistencies; each of its constructors passes its arguments
 * straight to RuntimeException, including the one that sets suppression and stack-trace
 * writability.
 */
package vi.mdf.nodsl.modeling.util;

public class ModelInconsistentException extends RuntimeException {

	private static final long serialVersionUID = 7734557402992880616L;

	public ModelInconsistentException() {
	}

	public ModelInconsistentException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ModelInconsistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModelInconsistentException(String message) {
		super(message);
	}

	public ModelInconsistentException(Throwable cause) {
		super(cause);
	}

}
