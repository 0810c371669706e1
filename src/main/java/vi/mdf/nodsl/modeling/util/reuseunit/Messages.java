package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The qualified name of this class is the base name of the resource bundle (without any extension).
 */
public final class Messages
{
   /**
    * Never null: when the properties cannot be loaded, the bundle falls back to an empty one.
    */
   private static final ResourceBundle RESOURCE_BUNDLE;

   static
   {
      ResourceBundle resourceBundle = null;
      try
      {
         resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
      }
      catch (final MissingResourceException e)
      {
         // define an empty resource bundle
         resourceBundle = new ResourceBundle()
         {
            @Override
            protected Object handleGetObject(final String key)
            {
               // Returning null makes ResourceBundle.getString throw MissingResourceException for
               // every key, so getString below falls back to the key itself.
               return null;
            }

            @Override
            public Enumeration<String> getKeys()
            {
               return null;
            }
         };

         Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
      }

      RESOURCE_BUNDLE = resourceBundle;
   }

   private Messages()
   {
      // make constructor private to avoid instantiation
   }

   /**
    * Get a resource from the resource bundle.
    * @param key
    *           the name of the resource.
    * @return The resource with the given name. If there is no such resource, a warning is logged and the name of the
    *         resource is returned.
    */
   public static String getString(final String key)
   {
      try
      {
         return RESOURCE_BUNDLE.getString(key);
      }
      catch (final MissingResourceException e)
      {
         Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
         // The key is returned as the visible text, so a missing entry shows up in the UI instead
         // of failing the caller.
         return key;
      }
   }

   /**
    * Get a resource from the resource bundle and format it using the arguments.
    * @param key
    *           the name of the resource.
    * @param arguments
    *           the arguments for the resource.
    * @return The resource with the given name formatted with the provided arguments. If there is no such resource, a
    *         warning is logged and the name of the resource is returned.
    * @see #getString(String)
    * @see MessageFormat#format(String, Object...)
    */
   public static String getString(final String key, final Object... arguments)
   {
      // The arguments are applied to the looked-up pattern, or to the key when the entry is
      // missing. For example, {0} is replaced by arguments[0]. MessageFormat treats single quotes
      // and braces in the pattern as syntax.
      return MessageFormat.format(getString(key), arguments);
   }
}
