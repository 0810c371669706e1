package vi.mdf.nodsl.modeling.util.xmi251;

import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import aquintos.mmregistry.MetamodelIdentifier;
import aquintos.modelbridge.BridgeFactoryHelper;
import aquintos.utilities.Convert;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.fileaccess.IReader;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.xmi.AbstractMDFXMIFileReader;
import vi.mdf.nodsl.modeling.util.xmi.AbstractMDFXMIReaderContentHandler;
import vi.mdf.nodsl.modeling.util.xmi.IMDFReader;
import vi.mdf.nodsl.modeling.util.xmi.IMDFXMIReaderHandler;
import vi.mdf.nodsl.modeling.util.xmi.MDFXMIEvaluationResult;
import vi.mdf.nodsl.modeling.util.xmi.MDFXMIReaderExtensionHandler;
import vi.mdf.nodsl.modeling.util.xmi.MetaModelChangeStatus;
import vi.mdf.nodsl.modeling.util.xmi.SaxEvaluationDoneException;

/**
 * The SAX handler for "mdf" files. This class delegates the responsibility of dealing with objects
 * to a MDFXMIReaderContentHandler. It then itself takes care of nested <Documentation> objects by
 * using a MDFXMIReaderDocumentationHandler.
 * 
 */
public class MDFXMIFileReader251 extends AbstractMDFXMIFileReader implements IMDFReader
{
   /**
    * This is a message key, not the message itself; it is resolved through Messages.getString.
    */
   private static final String INVALID_XMI_VERSION_THIS_READER_CAN_T_READ_THAT_XMI_FILE = "MDFXMIFileReader251.invalid.file.err.message";
   private static final String XMI = "xmi";
   private static final String BRIDGE_NOT_INITIALIZED_CAN_NOT_READ_MODEL = "MDFXMIFileReader251.NoBridge.err.message";

   private IMDFXMIReaderHandler _documentationHandler;

   private AbstractMDFXMIReaderContentHandler _contentHandler;
   private MDFXMIReaderExtensionHandler _extensionHandler;

   private BiFunction<BundleContext, MetamodelIdentifier, IMDFModelBridge<?, ?, ?>> _bridgeBuilder;

   /**
    * The XMI 2.5.1 namespace must be declared on the xmi:XMI root tag within a single line. The
    * non-greedy parts stop at the first closing ">".
    */
   private Pattern _pattern = Pattern.compile("<xmi:XMI\\s.*?xmlns:xmi=\"" + Pattern.quote(XMIExporterVersion.V_2_5_1.getNsURI()) + "\".*?>");
   private Pattern _metaModelPattern = Pattern.compile(Pattern.quote("http://vendor.example/") + "(.*?)\\/([^\\/]*)" + "(\\/(" + TransitionalMode.STRICT + "|"
         + TransitionalMode.TRANSITIONAL + ")\\/([^\\/]*))?");

   /**
    * This default is replaced by whatever URI the "vector" prefix is mapped to in the file.
    */
   private String _vectorNS = "http://vendor.example/";
   private IMultiValueMap<String, String> _changedBranches = IMultiValueMap.empty();

   /**
    * Creates a reader for XMI 2.5.1 model files.
    */
   public MDFXMIFileReader251()
   {

      _bridgeBuilder = (context, identifier) -> (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridgeWithNoContent(context, identifier);

      // Each reader gets its own evaluation result, which the SAX callbacks fill in.
      _result = new MDFXMIEvaluationResult();
   }

   /**
    * Creates a reader for XMI 2.5.1 model files.
    * 
    * @param ignoreNewestRevisionFlag
    *           Flag to check whether the <i>newest revision</i> attribute will be ignored when
    *           importing
    */
   public MDFXMIFileReader251(final boolean ignoreNewestRevisionFlag)
   {
      _readerFlags.setIgnoreNewestRevisionFlag(ignoreNewestRevisionFlag);
      _bridgeBuilder = (context, identifier) -> (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridgeWithNoContent(context, identifier);
      _result = new MDFXMIEvaluationResult();
   }

   /**
    * Creates an instance of MDFXMIFileReader251 without the content of this MDFXMIFileReader251.
    * 
    * @see vi.mdf.nodsl.modeling.util.xmi.IMDFReader#emptyCopy()
    */
   @Override
   public IMDFReader emptyCopy()
   {
      // The copy is built with the no-argument constructor, so it starts with default flags rather
      // than this reader's flags.
      return new MDFXMIFileReader251();
   }

   /**
    * @return the prefix of GSID values in XMI 2.5.1 files
    */
   protected String getXMIGSIDPrefix()
   {
      return "gsid.";
   }

   /**
    * This method will delegate the contents to the contenthandler for registered types. Otherwise,
    * the description will be handled by the internal documentationhandler.
    * 
    * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String,
    *      java.lang.String, org.xml.sax.Attributes)
    */
   @Override
   public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
   {

      // Cancellation is checked on every start tag, so a cancel takes effect at the next element.
      if (_monitor != null && _monitor.isCanceled())
      {
         throw new FileReadingCanceledException();
      }

      // check for documentation first
      if ("documentation".equals(localName))
      {
         // A later vector-namespace element creates a new extension handler after this one is
         // dropped.
         _extensionHandler = null;
         _documentationHandler = new MDFXMIReaderDocumentationHandler251(_bridge, _result);
         return;
      }
      if (_documentationHandler != null)
      {
         if (_readerFlags.isEvaluate())
            _documentationHandler.startElement(uri, localName, qName, attributes);
      }

      // In evaluate mode only documentation is processed. Parsing then stops at its end tag
      // through SaxEvaluationDoneException.
      if (_readerFlags.isEvaluate())
      {
         return;
      }
      if (localName.equals("XMI"))
      {
         // SAX reports prefix mappings before the root's startElement, so the bridge from the
         // vector namespace already exists when the root tag is checked.
         handleXMIStartTag(uri, attributes);
      }
      else if (uri.isEmpty() || uri.equals(XMIExporterVersion.V_2_5_1.getNsURI()) || uri.equals(_vectorNS))
      {
         // Data created with default MDF namespace
         if ("Extension".equals(localName) && uri.equals(XMIExporterVersion.V_2_5_1.getNsURI()))
         {
            // unfortunately mixed handling of extension and content handler
            // close content handler to activate the extension handler
            closeCurrentHandler();
         }
         else
         {
            // Elements in the vector namespace go to the extension handler. Other
            // default-namespace elements go only to an open documentation handler, and are dropped
            // if none is open.
            if (uri.equals(_vectorNS))
               handleExtensions(uri, localName, qName, attributes);
            else if (_documentationHandler != null)
               _documentationHandler.startElement(uri, localName, qName, attributes);
         }
      }
      else
      {
         // Elements in any other namespace are model content.
         handleContent(uri, localName, qName, attributes);
      }

   }

   /**
    * Checks the XMI namespace of the root tag and evaluates the meta model change id.
    */
   private void handleXMIStartTag(final String uri, final Attributes attributes) throws SAXException
   {
      if (!uri.equals(XMIExporterVersion.V_2_5_1.getNsURI()))
      {
         throw new SAXException(Messages.getString(INVALID_XMI_VERSION_THIS_READER_CAN_T_READ_THAT_XMI_FILE));
      }
      buildBridge(attributes);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startPrefixMapping(final String prefix, final String uri) throws SAXException
   {
      // The superclass sees every mapping first; then the "vector" and "xmi" prefixes get extra
      // handling.
      super.startPrefixMapping(prefix, uri);

      if (prefix.equals("vector"))
      {
         startMappingForVectorNS(uri);
      }
      if (prefix.equals(XMI))
      {
         // A file whose xmi prefix points to another XMI namespace is rejected as soon as the
         // mapping appears.
         if (!uri.equals(XMIExporterVersion.V_2_5_1.getNsURI()))
         {
            throw new SAXException(Messages.getString(INVALID_XMI_VERSION_THIS_READER_CAN_T_READ_THAT_XMI_FILE));
         }
         else
         {
            _result.setXmiVersion(XMIExporterVersion.V_2_5_1.toString());
         }
      }

      // Every mapping is recorded, including those for "vector" and "xmi".
      _result.addNsURIs(prefix, uri);
   }

   /**
    * Extracts the meta model data from the vector namespace and creates the bridge if necessary.
    * 
    * @param uri
    * @throws SAXException
    */
   private void startMappingForVectorNS(final String uri) throws SAXException
   {
      _vectorNS = uri;

      final Matcher matcher = _metaModelPattern.matcher(uri);
      // Without a matching vector namespace no bridge can be built, so reading fails.
      if (matcher.find())
      {
         final String metamodelId = matcher.group(1);
         final String metamodelVersion = matcher.group(2);

         if (matcher.groupCount() == 5)
         {
            final String transitionalMode = matcher.group(4);
            if (transitionalMode != null)
            {
               // valueOf needs group 4 to equal a constant name. The pattern's alternatives come
               // from the constants' string forms.
               _result.setTransitionalMode(TransitionalMode.valueOf(transitionalMode));
               if (TransitionalMode.TRANSITIONAL.equals(_result.getTransitionalMode()))
               {
                  // Robust mode must be set before the first content element, because the content
                  // handler reads it only when it is constructed.
                  setRobustMode(true);
               }
            }
            final String transitionalVersion = matcher.group(5);
            if (transitionalVersion != null)
            {
               _result.setTransitionalVersion(transitionalVersion);
            }
         }

         _result.setMmName(metamodelId);
         _result.setMmVersion(metamodelVersion);

         if (!_readerFlags.isEvaluate() && _bridge == null)
         {
            // The strict flag is true only for STRICT mode. The transitional version stays null
            // when the namespace has no mode suffix.
            final MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(metamodelId, metamodelVersion, _result.getTransitionalVersion(),
                  TransitionalMode.STRICT.equals(_result.getTransitionalMode()));
            _bridge = _bridgeBuilder.apply(MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext(),
                  metamodelIdentifier);
         }
      }
      else
      {
         throw new SAXException(Messages.getString(BRIDGE_NOT_INITIALIZED_CAN_NOT_READ_MODEL));
      }
   }

   /**
    * This method closes the current handlers at the end of a documentation element.
    * 
    * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String,
    *      java.lang.String)
    */
   @Override
   public void endElement(final String uri, final String localName, final String qName) throws SAXException
   {

      if ("documentation".equals(localName))
      {
         closeCurrentHandler();
         if (_readerFlags.isEvaluate())
         {
            throw new SaxEvaluationDoneException();
         }
      }
   }

   /**
    * Compares the meta model change id of the file with the one of the bridge. If they differ a
    * meta model change status is created.
    * 
    * @param attributes
    *           Attributes of the element.
    * @throws SAXException
    *            in case of no initialized bridge possible
    */
   private void buildBridge(final Attributes attributes) throws SAXException
   {
      if (_bridge == null)
      {
         if (!_readerFlags.isEvaluate())
         {
            throw new SAXException(Messages.getString(BRIDGE_NOT_INITIALIZED_CAN_NOT_READ_MODEL));
         }
         return;
      }
      final MDFOutermostPackage outermostPackage = _bridge.getGenericExtend();

      // The check runs only when the bridge carries a change id. In that case a root tag without
      // xmi:label cannot be read.
      if (outermostPackage.mdfGetMetamodelChangeId() != null)
      {
         final String metaModelChangeId = attributes.getValue("xmi:label");
         if (metaModelChangeId == null)
         {
            throw new SAXException(Messages.getString(BRIDGE_NOT_INITIALIZED_CAN_NOT_READ_MODEL));
         }

         if (_bridge != null)
         {
            // now outermost-package exists, so we can compare actual gsid with the stored one
            evaluateMetaModelChangeId(metaModelChangeId, outermostPackage);
         }
         else
         {
            if (!_readerFlags.isEvaluate())
            {
               throw new SAXException(Messages.getString(BRIDGE_NOT_INITIALIZED_CAN_NOT_READ_MODEL));
            }
         }
      }
   }

   /**
    * @param uri
    * @param localName
    * @param qName
    * @param attributes
    * @throws SAXException
    */
   private void handleContent(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
   {
      if (_documentationHandler != null)
      {
         _documentationHandler.contentFinished();

         // Documentation status is collected before content handling starts, so it comes first in
         // the status list.
         _status.addAll(_documentationHandler.getHandlerStatus());

         _documentationHandler = null;
      }
      // The content handler is reused until closeCurrentHandler clears it. After that, the next
      // content element builds a new one with the current flags.
      buildContentHandler();
      _contentHandler.startElement(uri, localName, qName, attributes);
   }

   /**
    * @param uri
    * @param localName
    * @param qName
    * @param attributes
    */
   private void handleExtensions(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
   {
      buildExtensionHandler();
      _extensionHandler.startElement(uri, localName, qName, attributes);

   }

   /**
    * Builds the extension handler if necessary.
    */
   private void buildExtensionHandler()
   {
      if (_extensionHandler == null)
      {
         // The extension handler is created on first use and kept until a documentation element
         // drops it.
         _extensionHandler = new MDFXMIReaderExtensionHandler(_bridge);
      }
   }

   /**
    * Builds the content handler if necessary.
    */
   private void buildContentHandler()
   {
      if (_contentHandler == null)
      {
         _contentHandler = new MDFXMIReaderContentHandler251(_bridge, _readerFlags.isFixRevisionBranch(), _readerFlags.isIgnoreNewestRevisionFlag(),
               _authorityMode, isRobustMode());
         // The skipped-elements report is taken from the handler when it is created. Without
         // robust mode, the handler's report is whatever its superclass holds.
         _robustModeSkippedElementsReport = _contentHandler.getRobustModeSkippedElementsReport();
      }
   }

   /**
    * Compares two meta model change ids to see whether the change id are the same. If they differ
    * a meta model change status is created.
    * 
    * @param metaModelChangeId
    *           the meta model change id of the file
    * @param outermost
    *           the bridge outermost-package with the stored/freezed meta model change id
    */
   private void evaluateMetaModelChangeId(final String metaModelChangeId, final MDFOutermostPackage outermost)
   {
      // A mismatch does not stop reading. It is only logged and recorded as a status.
      if (!Objects.equals(Convert.toString(metaModelChangeId), Convert.toString(outermost.mdfGetMetamodelChangeId())))
      {
         final IStatus s = new MetaModelChangeStatus(outermost.mdfGetMetamodelChangeId(), metaModelChangeId, outermost.mdfGetModelName(),
               outermost.mdfGetModelVersion());
         _status.add(s);
         Log.log(s);
      }
   }

   /**
    * Redelegates the characters to the actual handler.
    * 
    * @see org.xml.sax.ContentHandler#characters(char[], int, int)
    */
   @Override
   public void characters(final char[] ch, final int start, final int length) throws SAXException
   {
      // The superclass always sees the characters. The documentation handler gets them only while
      // a documentation element is open.
      super.characters(ch, start, length);
      if (_documentationHandler != null)
      {
         _documentationHandler.characters(ch, start, length);
      }
   }

   /**
    * Terminates current content handler's processing.
    */
   private void closeCurrentHandler()
   {
      if (_documentationHandler != null)
      {
         _documentationHandler.contentFinished();

         _status.addAll(_documentationHandler.getHandlerStatus());

         _documentationHandler = null;
      }

      if (_contentHandler != null)
      {
         _contentHandler.contentFinished();

         _status.addAll(_contentHandler.getHandlerStatus());

         // Changed branches are kept for endDocument. If several content handlers are closed, only
         // the last one's branches remain.
         _changedBranches = _contentHandler.getChangedBranches();

         _contentHandler = null;
      }
   }

   /**
    * @see org.xml.sax.ContentHandler#endDocument()
    */
   @Override
   public void endDocument() throws SAXException
   {
      // The content handler must be closed first so its changed branches are available to the
      // extension handler.
      closeCurrentHandler();

      if (_extensionHandler != null)
      {

         _extensionHandler.contentFinished();
         _extensionHandler.processChangedBranches(_changedBranches);

         _status.addAll(_extensionHandler.getHandlerStatus());
      }

      super.endDocument();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * vi.mdf.nodsl.modeling.util.xmi.AbstractMDFXMIFileReader#canReadXmiVersion(aquintos.utilities.
    * fileaccess.IReader)
    */
   @Override
   public boolean canReadXmiVersion(final IReader reader)
   {
      if (reader == null)
      {
         return false;
      }
      try
      {
         // At most the first five lines are inspected, and those lines are consumed from the
         // reader. End of input or a read error gives false.
         for (int i = 0; i < 5; i++)
         {
            final String line = reader.readLine();
            if (line == null)
            {
               return false;
            }

            final Matcher matcher = _pattern.matcher(line);
            if (matcher.find())
            {
               return true;
            }
         }
      } catch (final IOException e)
      {
         Log.logException("", e);
      }

      return false;
   }
}
