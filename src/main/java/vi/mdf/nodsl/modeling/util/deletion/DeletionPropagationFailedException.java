/*
 * Unchecked exception for a rejected deletion propagation, carrying the model object that blocked
 * it.
 */
package vi.mdf.nodsl.modeling.util.deletion;

import ru.novosoft.mdf.ext.MDFObject;

public class DeletionPropagationFailedException extends RuntimeException {

   private static final long serialVersionUID = 174868411979496993L;

   /**
    * Stays null when the no-argument constructor or the message-and-cause constructor is used.
    */
   private MDFObject _protectedObject;

   public DeletionPropagationFailedException() {
   }

   /**
    * Uses the localized text that Messages returns for the rejection key.
    */
   public DeletionPropagationFailedException(MDFObject theProtectedObject) {
      this(getExceptionMessage(), theProtectedObject);
   }

   public DeletionPropagationFailedException(String message, MDFObject theProtectedObject) {
      super(message);
      _protectedObject = theProtectedObject;
   }

   public DeletionPropagationFailedException(Throwable cause, MDFObject theProtectedObject) {
      super(cause);
      _protectedObject = theProtectedObject;
   }

   public DeletionPropagationFailedException(String message, Throwable cause) {
      super(message, cause);
   }

   public MDFObject getProtectedObject() {
      return _protectedObject;
   }

   /**
    * Public so other code can show the same rejection text without creating an exception.
    */
   public static String getExceptionMessage() {
      return Messages.getString("DeletionPropagationFailedException.propagationRejectedMessage");
   }

}
