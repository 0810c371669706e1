package vi.mdf.nodsl.modeling.util.naming;

import aquintos.log.Log;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalization 
 *
 */
public final class Messages {
    
    private static final ResourceBundle RESOURCE_BUNDLE;
    
    static {
        ResourceBundle resourceBundle = null;
        try {
            resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
        }
        catch (MissingResourceException e) {
            // A bundle without entries makes every later lookup throw MissingResourceException, so
            // getString falls back to the key instead of class initialisation failing.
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
            
            Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
        }
        RESOURCE_BUNDLE = resourceBundle;
    }

    
    private Messages() {}


    /**
     * @return The localized string for the key
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            // try to find the caller of this method
            StackTraceElement stackTraceElement = null;
            // get stack trace of current thread
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // go through all stack trace elements and look for the first stack trace element that does not refer to the Messages class
            // that will be the caller of the started getString method
            if (stackTrace.length > 0) {
                // index 0 is the getStackTrace call itself, so inspection starts at index 1
                for (int i = 1; i < stackTrace.length; i++) {
                    stackTraceElement = stackTrace[i];
                    // Frames of this class are skipped, so the log names the first outside caller.
                    if (!stackTraceElement.getClassName().equals(Messages.class.getCanonicalName())) {
                        break;
                    }
                }
            }
            // log the missing resource with information on who wanted to get the string
            Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName() + "\n\t" + stackTraceElement);
            // Returning the key keeps text readable when an entry is missing.
            return key;
        }
    }

}
