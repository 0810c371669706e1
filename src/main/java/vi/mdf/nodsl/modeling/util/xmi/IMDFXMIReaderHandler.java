/*
 * A SAX content handler for XMI input that also exposes its model bridge, an end-of-content hook
 * and its own status.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.bridge.IMDFModelBridge;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.ContentHandler;

public interface IMDFXMIReaderHandler extends ContentHandler
{
	public IMDFModelBridge<?, ?, ?> getBridge();


	public void contentFinished();


	public abstract IStatus getHandlerStatus();
}
