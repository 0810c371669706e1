package vi.mdf.nodsl.modeling.util.xmi251;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.io.AuthorityMode;

import java.util.regex.Pattern;

import vi.mdf.nodsl.modeling.util.xmi.AbstractMDFXMIReaderContentHandler;
import vi.mdf.nodsl.modeling.util.xmi.RobustModeSkippedElementsReport;

/**
 * This SAX handler class is responsible for filling the generic bridge. It detects all known
 * content objects and moves them into the bridge. MDFXMIReaderExtensionHandler fills the
 * extend object of the bridge.
 * 
 */
public class MDFXMIReaderContentHandler251 extends AbstractMDFXMIReaderContentHandler
{
   
   private static final String XMI_NAMESPACE = "xmi:";

   /**
    * Create a handler for MDFModelBridge
    * 
    * @param bridge
    *           the MDFModelBridge to work with
    * @param fixRevisionBranch
    *           whether revision branches should remain a tip
    * @param authorityMode
    *           see {@link AuthorityMode}
    */
   public MDFXMIReaderContentHandler251(final IMDFModelBridge<?, ?, ?> bridge, final boolean fixRevisionBranch, final AuthorityMode authorityMode)
   {
      // This overload never ignores the newest revision attribute and never uses robust mode.
      this(bridge, fixRevisionBranch, false, authorityMode, false);
   }

   /**
    * Create a handler for MDFModelBridge
    * 
    * @param bridge
    *           the MDFModelBridge to work with
    * @param fixRevisionBranch
    *           whether revision branches should remain a tip
    * @param ignoreNewestRevisionFlag
    *           Flag to check whether the <i>newest revision</i> attribute will be ignored when
    *           importing the model
    * @param authorityMode
    *           see {@link AuthorityMode}
    * @param isRobustMode
    *           active when the robust mode is set
    */
   public MDFXMIReaderContentHandler251(final IMDFModelBridge<?, ?, ?> bridge, final boolean fixRevisionBranch, final boolean ignoreNewestRevisionFlag,
         final AuthorityMode authorityMode, final boolean isRobustMode)
   {

      _bridge = bridge;
      _fixRevisionBranch = fixRevisionBranch;
      _authorityMode = authorityMode;
      _ignoreNewestRevisionFlag = ignoreNewestRevisionFlag;
      // The dot is escaped so the pattern is "gsid\.(\S+)". For "gsid.A1", group 1 is "A1". An
      // unescaped dot would also match other characters, such as in "gsidXA1".
      _gsidPattern = Pattern.compile("gsid.".replace(".", "\\.") + "(\\S+)");
      if (isRobustMode)
      {
         // A report exists only in robust mode; otherwise nothing is assigned here.
         _robustModeReport = new RobustModeSkippedElementsReport();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getXMIGSIDPrefix()
   {
      return "gsid.";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isXMIIDAttribute(final String qName)
   {
      if (qName == null)
      {
         return false;
      }
      // The qualified name is compared literally, so an id attribute is recognized only under the
      // prefix "xmi".
      return qName.equals("xmi:id");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isXMIUUIDAttribute(final String qName)
   {
      if (qName == null)
      {
         return false;
      }
      // The same literal "xmi" prefix rule applies to uuid attributes.
      return qName.equals("xmi:uuid");
   }

}
