/*
 * Turns a model traversal into XMI output by passing each traversal callback to an
 * AbstractMDFXMIWriter, together with the shared output Writer and indent flag. Each started and
 * finished callback for an object or a composite relation maps to an opening or closing write, so
 * nesting in the output follows the order of the callbacks. isWriteArtifact checks the writer's
 * interrupt flag before each object is judged. The progress monitor advances by one for each
 * object opened.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.mdf.xmisynchronize.MDFXMIInterruptException;

import java.io.Writer;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;

public class MDFXMIModelTraverseVisitor implements IMDFObjectModelTraverseVisitor {

    /**
     * Output target shared by every write call; the visitor never opens or closes it.
     */
    private Writer _theXml;

    private boolean _theIndent;

    private IProgressMonitor _monitor;

    private AbstractMDFXMIWriter _writer;

    public MDFXMIModelTraverseVisitor(final Writer theXml, final boolean theIndent,
            final IProgressMonitor monitor, final AbstractMDFXMIWriter writer) {
        _theXml = theXml;
        _theIndent = theIndent;
        _monitor = monitor;
        _writer = writer;
    }

    @Override
    public boolean visitRelation(final MDFReference theCurrentHierachyRelation) {
        if (_writer.getFilter() != null) {
            final String roleNameFullyQualified = theCurrentHierachyRelation.getRoleNameFullyQualified();
            if (_writer.getFilter().isMetaReferenceFiltered(roleNameFullyQualified,
                    theCurrentHierachyRelation.getSource())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isWriteArtifact(final MDFObject theObject) {
        // Throwing here unwinds the whole traversal as soon as an interrupt is requested, instead
        // of merely skipping this object.
        if (_writer.isInterruptExport()) {
            Log.warning("Export interrupted"); //$NON-NLS-1$
            throw new MDFXMIInterruptException("Export interrupted"); //$NON-NLS-1$
        }
        return _writer.isWriteObject(theObject);
    }

    @Override
    public void artifactStarted(final MDFObject theObject) {
        _writer.writeOpenObjectXMLTag(_theXml, _theIndent, theObject);
        // One unit per object: artifactFinished reports no work, so each object counts once.
        _monitor.worked(1);
    }

    @Override
    public void artifactFinished(final MDFObject theObject) {
        _writer.writeClosingObjectXMLTag(_theXml, _theIndent, theObject);

    }

    @Override
    public void compositeRelationStarted(final MDFReference theCurrentHierachyRelation) {
        _writer.openRelation(_theXml, _theIndent, theCurrentHierachyRelation.getRoleNameFullyQualified());
    }

    @Override
    public void compositeRelationFinished(final MDFReference theCurrentHierachyRelation) {
        _writer.closeRelation(_theXml, _theIndent, theCurrentHierachyRelation.getRoleNameFullyQualified());
    }

    @Override
    public void artifactStartedNoContent(final MDFObject theObject) {
        // Used instead of artifactStarted for objects written without nested content; it still
        // counts one unit of progress.
        _writer.writeOpenObjectWithoutContent(_theXml, _theIndent, theObject);
        _monitor.worked(1);
    }
}
