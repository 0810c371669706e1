/*
 * Removes the in-scope state from an element's composition subtree, stopping at every element that
 * is itself a scope root. Those roots are collected in _remainingScopeRoots.
 * markTreeAndRemarkRemainingRoots then puts them back in scope through TreeInScopeMarker and flags
 * each element on the composite path up to the start as out-of-scope navigable. Both public
 * entries run the walk with scope handling and dynamic loading disabled. After the default
 * constructor the visitor is null, and it is then not told about remaining roots.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.IScopeChangeVisitor;

import com.elredor.generalStore.model.GMDObject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Iterator;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFInternalReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

public class TreeNotInScopeMarker
{
    private IScopeChangeVisitor                _visitor;
    private HashSet<MDFObject>                 _typesVisited   = new HashSet<>();
    /**
     * Filled during descent and never cleared, so roots found by earlier calls on the same
     * instance stay in it.
     */
    private HashSet<MDFObject>                 _remainingScopeRoots = new HashSet<>();

    public TreeNotInScopeMarker()
    {
    }

    public TreeNotInScopeMarker(IScopeChangeVisitor visitor)
    {
        _visitor = visitor;
    }

    /**
     * Mark an element and its elements in its composition subtree as not in scope.
     * @param object The element from which the in-scope state shall be removed.
     */
    @SneakyThrows
    public void markTree(MDFObject object)
    {
        // Elements already scheduled for removal are left as they are;
        // markTreeAndRemarkRemainingRoots has no such check.
        if(object.isScheduledForRemove()) return;
        // disable scope
        MDFOutermostPackage mdfModel = object.mdfGetOutermostPackage();
        IInternalMDFOutermostPackage iMdfModel = (IInternalMDFOutermostPackage)mdfModel;
        try(MDFAutoCloseable acScope = iMdfModel.getMdfScopeHandler().execWithDisabledScope();
            MDFAutoCloseable acLoad  = iMdfModel.execWithDynamicLoadDisabled();)
        {
            markTreeAsNotInScopeInternal(object);
        }
    }
    
    @SneakyThrows
    public void markTreeAndRemarkRemainingRoots(MDFObject object) {
        MDFOutermostPackage mdfModel = object.mdfGetOutermostPackage();
        IInternalMDFOutermostPackage iMdfModel = (IInternalMDFOutermostPackage)mdfModel;
        try(MDFAutoCloseable acScope = iMdfModel.getMdfScopeHandler().execWithDisabledScope();
            MDFAutoCloseable acLoad  = iMdfModel.execWithDynamicLoadDisabled();) {
            markTreeAsNotInScopeInternal(object);
            markRemainingScopeRoots(object, _remainingScopeRoots);
        }
    }

    private void markRemainingScopeRoots(MDFObject source, HashSet<MDFObject> remainingRoots)
    {
        for(MDFObject remainingRoot : remainingRoots)
        {
            IMDFScopeHandler mdfScopeHandler = remainingRoot.mdfGetOutermostPackage().getMdfScopeHandler();
            // The root is put back in scope together with its own subtree, which also clears the
            // root's navigable flag.
            TreeInScopeMarker.markTreeAsInScope(mdfScopeHandler, remainingRoot, _visitor);
            // out-of-scope navigation: up to element being excluded
            MDFObject curEl = remainingRoot;
            // Example: root R lies below child C, which lies below source S; the loop flags C,
            // then S, and stops at S. These flags make a later unmarking descend through C and S
            // even when they are not in scope, so it reaches R. The loop ends only on reaching
            // source, so each root is expected inside source's composition chain.
            while(curEl != source)
            {
                curEl = (MDFObject)curEl.refImmediateComposite();
                ((GMDObject)curEl).setOutOfScopeNavigable(true);
        }}
    }

    /**
     * Iteration over all composite children, deleting 'in scope' property, registering 
     * scope root elements
     * @param source
     */
    @SuppressFBWarnings(
            value="GC_UNRELATED_TYPES",
            justification="every implementation of GMDObject is also an MDFObject")
    private void markTreeAsNotInScopeInternal(MDFObject source)
    {
        // A scope root, even the starting element, is neither unmarked nor descended into, so its
        // subtree keeps its state.
        if(MDFScopeUtil.isScopeRoot(source))
        {
            _remainingScopeRoots.add(source);
            if(null != _visitor)
                _visitor.addRemainingScopeRoot(source);
            return;
        }
        boolean inScope = ((GMDObject)source).isInScope();
        ((GMDObject)source).setInScope(false);
        MDFScopeUtil.visitScope(_visitor, source, false);
        // children may still be in scope and need to be updated, even though source has no (known) inScope child
        if(inScope || ((GMDObject)source).isOutOfScopeNavigable()) {
        
            Iterator<MDFInternalReference> iRefs = ((InternalMDFObject)source).mdfCreateInternalReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET);
            while(iRefs.hasNext())
            {   
                MDFInternalReference iRef = iRefs.next();
                MDFRelationInfo relInfo = iRef.getRelationInfo();
                for(Object artifact : iRef)
                {
                    markArtifact(source, relInfo, artifact);
                }
        }}
    }

    @SuppressFBWarnings(value="GC_UNRELATED_TYPES",
            justification="every implementation of GMDObject is also an MDFObject")
    private void markArtifact(MDFObject source, MDFRelationInfo relInfo, Object artifact) {
        if(artifact instanceof GMDObject) 
        {
            // Only children held through a relation whose source end is composite are recursed
            // into; type-of targets are only recorded in _typesVisited.
            if(relInfo.isToSourceIsComposite())
            {
                markTreeAsNotInScopeInternal((MDFObject)artifact);
            }
            else if(relInfo.isToTargetIsTypeOf())
            {
               _typesVisited.add((MDFObject)artifact);
            }
        }
        else if(artifact instanceof AbstractMDFObjectProxy)
        {
            // Since source is already out of scope, a reported proxy receives false.
            TreeInScopeMarker.updateScope4Proxy(source, artifact, relInfo, _visitor);
        }
    }
}
