package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Contains external strings used in a MDF UI context.
 */
public final class Messages
{

    /**
     * Loaded once during class initialization; a missing bundle never makes initialization fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

    /**
     * Tries to load resource bundle. Clients should get a log level warning at least.
     * 
     * @return returns an empty resource bundle to ensure that everything works as much as possible.
     */
    private static ResourceBundle getBundle()
    {
        ResourceBundle resourceBundle = null;
        try
        {
            resourceBundle = ResourceBundle.getBundle( Messages.class.getName() );
        }
        catch ( final MissingResourceException e )
        {
            // This fallback bundle resolves no key, so every lookup throws
            // MissingResourceException and getString returns the key itself.
            resourceBundle = new ResourceBundle() {

                @Override
                protected Object handleGetObject( final String key )
                {
                    return null;
                }

                @Override
                public Enumeration<String> getKeys()
                {
                    return null;
                }
            };
            Log.logException( "unable to open resource bundle " + Messages.class.getName(), e, new Object[] {} );
        }
        return resourceBundle;
    }

    private Messages()
    {

    }

    /**
     * Returns the String for given key if the resource bundle could be loaded.
     * 
     * @param key
     *            the key to be searched to find a corresponding value
     * @return The String that should be used or the key if no corresponding value was found.
     */
    public static String getString( final String key )
    {
        String resultString = null;
        try
        {
            resultString = RESOURCE_BUNDLE.getString( key );

        }
        catch ( final MissingResourceException e )
        {
            // Finds the first stack frame outside this class so that the warning names the caller.
            // Index 0 is Thread.getStackTrace itself, so the scan starts at 1. If no frame
            // qualifies, the last one examined is logged, or null for a trace of one frame.
            StackTraceElement stackTraceElement = null;
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if ( stackTrace.length > 0 )
            {
                for ( int i = 1 ; i < stackTrace.length ; i++ )
                {
                    stackTraceElement = stackTrace[ i ];
                    if ( !stackTraceElement.getClassName().equals( Messages.class.getCanonicalName() ) )
                    {
                        break;
                    }
                }
            }
            Log.warning( "missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName()
                + "\n\t" + stackTraceElement, new Object[] {} );
            resultString = key;
        }
        return resultString;
    }

    /**
     * Returns the String for given key and formats a parameterized message if the resource bundle could be loaded.
     * 
     * @param key
     *            the key to be searched to find a corresponding value
     * @param arguments
     *            the arguments of the parameterized message
     * @return The String that should be used or the key if no corresponding value was found.
     */
    public static String getString( final String key, final Object... arguments )
    {
        // The looked-up text, or the key when it is missing, is used as a MessageFormat pattern.
        // Single quotes in it therefore act as quoting and must be doubled to appear literally.
        return MessageFormat.format( getString( key ), arguments );
    }
}
