/*
 * Parses XMI 1.0 and 1.1 models through SAX callbacks, routing each element to a handler chosen by
 * the enclosing XMI section. The XMI.header start installs a header handler, whose bridge the
 * XMI.content start adopts to build the content handler, and XMI.extensions switches to an
 * extension handler. endDocument finishes the last handler and passes the content handler's
 * changed branches to the extension handler. In evaluate mode only the XMI element and the header
 * are processed, and parsing stops at the header's end tag.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.utilities.fileaccess.IReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class that reads a model in xmi form. The input should be
 * a valid xmi 1.0 or 1.1 file.
 *
 */
public class MDFXMIFileReader11 extends AbstractMDFXMIFileReader implements IMDFReader {
	
  private static final String XMI_VERSION = "xmi.version";
  private static final String XMLNS_PREFIX = "xmlns:";
  private static final String XMI_CONSTANT = "XMI";
  
  /**
   * Matches an XMI start tag whose xmi.version is 1.0 or 1.1 in single or double quotes, e.g. <XMI
   * xmi.version="1.1" xmlns:UML="u">; a version of 1.2 does not match.
   */
  private Pattern _pattern = Pattern.compile("<XMI\\s.*?xmi\\.version\\s*=\\s*(\\\"|')1\\.(1|0)(\\\"|').*?>"); //$NON-NLS-1$
  protected IMDFXMIReaderHandler _currentHandler = null;
  private AbstractMDFXMIReaderContentHandler _contentHandler;
  private MDFXMIReaderExtensionHandler _extensionHandler;

  public MDFXMIFileReader11() {

  }

  public MDFXMIFileReader11(final boolean ignoreNewestRevisionFlag) {
    _readerFlags.setIgnoreNewestRevisionFlag(ignoreNewestRevisionFlag);
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName,
                           final Attributes attributes) throws SAXException {
    // Checked on every start tag, so cancelling the monitor aborts parsing at the next element.
    if (_monitor != null && _monitor.isCanceled()) {
      throw new FileReadingCanceledException();
    }
    // Outside evaluate mode the XMI element falls through the chain and is forwarded only if a
    // handler is already active.
    if (XMI_CONSTANT.equals(localName) && this._readerFlags.isEvaluate()) {
      handleXMITag(attributes);
      return;
    }
    else if ("XMI.header".equals(localName)) {
      _currentHandler = new MDFXMIReaderHeaderHandler(this._bridge, _result);
      ((MDFXMIReaderHeaderHandler) _currentHandler).setEvaluate(_readerFlags.isEvaluate());
    }
    else if ("XMI.content".equals(localName)) {
      if (_readerFlags.isEvaluate()) {
        return;
      }
      handleContent();

    }
    else if ("XMI.extensions".equals(localName)) {
      handleExtensions();
    }
    else if (_currentHandler != null) {
      _currentHandler.startElement(uri, localName, qName, attributes);
    }

  }


  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if ("XMI.header".equals(localName)) {
      //just throw exception to stop processing after the header is done
      if (_readerFlags.isEvaluate()) {
        throw new SaxEvaluationDoneException();
      }
    }

  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    super.characters(ch, start, length);
    if (_currentHandler != null) {
      _currentHandler.characters(ch, start, length);
    }
  }

  private void handleXMITag(final Attributes attributes) {
    // Requires the xmi.version attribute. Namespaces are keyed by prefix, so xmlns:UML="u" is
    // stored as UML to u, while a plain xmlns attribute without a colon is skipped.
    this._result.setXmiVersion(attributes.getValue(XMI_VERSION).trim());
    this._result.setNsURIs(new HashMap<String, String>());
    for (int i = 0; i < attributes.getLength(); i++) {
      String attLocalName = attributes.getQName(i);
      if (attLocalName.startsWith(XMLNS_PREFIX)) {
        this._result.addNsURIs(attLocalName.substring(XMLNS_PREFIX.length()), attributes.getValue(i));
      }
    }
  }

  private void handleContent() throws SAXException {
    // A header handler with a bridge must already exist, so XMI.content before XMI.header fails
    // with a SAXException; a bridge already set on this reader takes precedence over the header
    // handler's.
    if (_currentHandler != null && _currentHandler.getBridge() != null) {
      _currentHandler.contentFinished();
      this._status.addAll(_currentHandler.getHandlerStatus());
      if (this._bridge == null) {
        this._bridge = _currentHandler.getBridge();
      }
      this._contentHandler = new MDFXMIReaderContentHandler(this._bridge, _readerFlags.isFixRevisionBranch(),
          _readerFlags.isIgnoreNewestRevisionFlag(), _authorityMode);
      // The skipped-elements report is created only in robust mode and is exposed through
      // _robustModeSkippedElementsReport.
      _contentHandler._robustModeReport = isRobustMode() ? new RobustModeSkippedElementsReport() : null;
      _robustModeSkippedElementsReport = _contentHandler.getRobustModeSkippedElementsReport();
      _currentHandler = _contentHandler;
    }
    else {
      throw new SAXException("Bridge not initialized - can not read model"); //$NON-NLS-1$
    }
  }

  private void handleExtensions() throws SAXException {
    if (_currentHandler != null && _currentHandler.getBridge() != null) {
      _currentHandler.contentFinished();
      this._status.addAll(_currentHandler.getHandlerStatus());
      // Uses this reader's bridge field, set in handleContent, rather than the previous handler's;
      // the handler is kept in _extensionHandler for endDocument.
      this._currentHandler = new MDFXMIReaderExtensionHandler(_bridge);
      this._extensionHandler = (MDFXMIReaderExtensionHandler) _currentHandler;
    }
    else {
      throw new SAXException("Bridge not initialized - can not read model"); //$NON-NLS-1$
    }
  }

  /**
   * Checks whether one of the first five lines contains an XMI start element with xmi.version 1.0 or 1.1.
   * <p>
   * If the XMI element and its xmi.version attribute are not on the same line, the version is not recognized.
   * </p>
   */
  @Override
  public boolean canReadXmiVersion(final IReader reader) {
    if (reader == null) {
      return false;
    }

    try {
      for (int i = 0; i < 5; i++) {
        String s = reader.readLine();
        if (s == null) {
          return false;
        }
        Matcher matcher = this._pattern.matcher(s);
        if (matcher.find()) {
          return true;
        }
      }
    }
    catch (IOException e) {
      // An I/O error is logged and treated as unreadable input; each call consumes up to five
      // lines of the given reader.
      Log.logException("", e); //$NON-NLS-1$
    }
    return false;
  }

  /**
   * Finishes the current handler and passes the changed branches to the extension handler.
   *
   */
  @Override
  public void endDocument() throws SAXException {
    if (this._currentHandler != null) {
      this._currentHandler.contentFinished();
      this._status.addAll(_currentHandler.getHandlerStatus());
    }
    // Changed branches are passed on only when both a content section and an extensions section
    // were seen.
    if (this._extensionHandler != null && this._contentHandler != null) {
      this._extensionHandler.processChangedBranches(this._contentHandler.getChangedBranches());
    }
    super.endDocument();

  }

  @Override
  public IMDFReader emptyCopy() {
    return new MDFXMIFileReader11();
  }
}
