/*
 * Base class that holds one model context and exposes it and its ID to subclasses.
 */
package vi.mdf.nodsl.modeling.util.context;

public class GHasContext {

   private GModelContext _context;

   public GHasContext(GModelContext context) {
      _context = context;
   }

   protected GModelContext getContext() {
      return _context;
   }

   protected String getContextId() {
      return _context.getId();
   }

}
