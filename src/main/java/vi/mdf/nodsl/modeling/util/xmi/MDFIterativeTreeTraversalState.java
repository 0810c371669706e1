/*
 * Tracks one node's place in an iterative walk over an MDF object's composite children.
 * getNextChild moves through the composite references one at a time. It skips references the
 * visitor declines and references that are empty, and tells the visitor when it enters and leaves
 * each one. It returns null once all references are used up.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import java.util.Iterator;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

class MDFIterativeTreeTraversalState {
    private final MDFObject _mdfObject;
    /**
     * Only changed by markOpenend; the class itself never acts on it.
     */
    private boolean _openend = false;
    private final Iterator<MDFReference> _childReferences;
    private Iterator<MDFObject> _currentReferenceIter;
    private final IMDFObjectModelTraverseVisitor _modelTraverseVisitor;
    private MDFReference _currentReference;

    public MDFIterativeTreeTraversalState(final MDFObject object, final IMDFObjectModelTraverseVisitor modelTraverseVisitor) {
        _mdfObject = object;
        _modelTraverseVisitor = modelTraverseVisitor;
        // Composite-children references only, created once; the walk consumes this iterator and
        // cannot restart.
        _childReferences = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false);
    }

    public MDFObject getMDFObject() {
        return _mdfObject;
    }

    public void markOpenend() {
        _openend = true;
    }

    public boolean isOpenend() {
        return _openend;
    }

    public MDFObject getNextChild() {
        // First call: no reference chosen yet, so select the first one the visitor accepts.
        if (_currentReferenceIter == null) {
            moveToNextReference();
        }
        while (_currentReferenceIter != null) {
            if (_currentReferenceIter.hasNext()) {
                return _currentReferenceIter.next();
            }
            // Current reference exhausted: finish it and select the next; a null iterator then
            // ends the loop.
            moveToNextReference();
        }
        return null;
    }

    private void moveToNextReference() {
        // Finishes the reference just walked before searching for another, so the visitor sees
        // each finish before the next start.
        if (_currentReference != null) {
            _modelTraverseVisitor.compositeRelationFinished(_currentReference);
        }
        MDFReference nextReference;
        do {
            // Example: references A (declined), B (empty), C (two children): A and B are skipped,
            // C is started and yields two children, then C is finished and null is returned.
            if (!_childReferences.hasNext()) {
                _currentReferenceIter = null;
                return;
            }
            nextReference = _childReferences.next();
        } while (!_modelTraverseVisitor.visitRelation(nextReference) || nextReference.asCollection().isEmpty());
        _currentReference = nextReference;
        _modelTraverseVisitor.compositeRelationStarted(_currentReference);
        _currentReferenceIter = _currentReference.iterator();
    }
}
