package vi.mdf.nodsl.modeling.util.consistencycheck;

import aquintos.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	/**
	 * The resource bundle.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		ResourceBundle resourceBundle = null;
		try {
			// The bundle is looked up by this class's fully qualified name, so the properties file
			// must have that base name on the class path.
			resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
		} catch (MissingResourceException e) {
			// A missing bundle must not break class initialization. This empty bundle answers
			// every key with null, so getString throws MissingResourceException and returns the
			// key.
			resourceBundle = new ResourceBundle() {
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}

				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e); //$NON-NLS-1$
		}
		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages() {
	}

	/**
	 * Gets message from resource bundle, withhout parameters, handling
	 * exceptions.
	 * 
	 * @param key
	 *            message key
	 * @return message value
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			// Returning the key means callers such as LOWER_BOUND_CHECK_NAME never receive null.
			return key;
		}
	}

	/**
	 * Gets message from resource bundle, with parameters, handling exceptions.
	 * 
	 * @param key
	 *            message key
	 * @param arguments
	 *            parameters to be replaced
	 * @return message value
	 */
	public static String getString(String key, Object... arguments) {
		// The looked-up text is used as a MessageFormat pattern, so apostrophes and braces in it
		// must be escaped.
		return MessageFormat.format(getString(key), arguments);
	}
}
