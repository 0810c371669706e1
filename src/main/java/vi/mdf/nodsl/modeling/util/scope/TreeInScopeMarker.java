/*
 * Marks an element and its whole composition subtree as in scope. The public entry switches off
 * scope handling and dynamic loading for the walk. A recursive pass then sets each reached
 * GMDObject in scope, clears its out-of-scope-navigable flag and reports it to the visitor. Proxy
 * children are first resolved by XMI id through the outermost package, and those that stay proxies
 * go through updateScope4Proxy, which TreeNotInScopeMarker also calls.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.IScopeChangeVisitor;

import com.elredor.generalStore.model.GMDObject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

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

public class TreeInScopeMarker
{
    /**
     * SneakyThrows lets checked exceptions from the close calls propagate without a throws clause;
     * the resources close in reverse order, so dynamic loading is restored before scope handling.
     */
    @SneakyThrows
    public static void markTreeAsInScope(IMDFScopeHandler mdfScopeHandler, MDFObject object, IScopeChangeVisitor visitor)
    {
        // scope handling and dynamic loading are disabled while the tree is marked
        try(MDFAutoCloseable acScope = mdfScopeHandler.execWithDisabledScope();
            MDFAutoCloseable acLoad  = ((IInternalMDFOutermostPackage)object.mdfGetOutermostPackage()).execWithDynamicLoadDisabled();)
        {
            markTreeAsInScopeInternal(object, visitor);
        }
    }

    @SuppressFBWarnings( value="GC_UNRELATED_TYPES",
                         justification="every implementation of GMDObject is also an MDFObject")
    private static void markTreeAsInScopeInternal(MDFObject mdfObject, IScopeChangeVisitor visitor)
    {
        ((GMDObject)mdfObject).setInScope(true);
        ((GMDObject)mdfObject).setOutOfScopeNavigable(false);
        // The visitor hears about an element before any of its children, so parents are always
        // reported ahead of their subtree.
        MDFScopeUtil.visitScope(visitor, mdfObject, true);
    
        Iterator<MDFInternalReference> iRefs = ((InternalMDFObject)mdfObject).mdfCreateInternalReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET);
        while(iRefs.hasNext())
        {
            MDFInternalReference iRef = iRefs.next();
            MDFRelationInfo relInfo = iRef.getRelationInfo();
            for(Object artifact : iRef)
            {
                // A child that the package can resolve by XMI id is replaced by the loaded object
                // and recursed into; an unresolvable one stays a proxy.
                artifact = getMdfObjectIfPossible(mdfObject.mdfGetOutermostPackage(), artifact);
                markRelatedArtifact(visitor, mdfObject, artifact, relInfo);
            }
        }
    }

    private static void markRelatedArtifact(IScopeChangeVisitor visitor, MDFObject mdfObject, Object artifact, MDFRelationInfo relInfo) {
        // Children that are neither model objects nor proxies are skipped.
        if(artifact instanceof GMDObject) 
        {
            markTreeAsInScopeInternal((MDFObject)artifact, visitor);
        }
        else if(artifact instanceof AbstractMDFObjectProxy)
        {
            updateScope4Proxy(mdfObject, artifact, relInfo, visitor);
        }
    }

    static void updateScope4Proxy(MDFObject source, Object targetProxy, MDFRelationInfo relInfo, IScopeChangeVisitor visitor)
    {
        if(targetProxy instanceof AbstractMDFObjectProxy)
        {
            // only relations where the proxy is not a composition target
            if(!relInfo.isToTargetIsComposite())
            {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)targetProxy;
                // Only relations whose source end is composite report the proxy. The visitor gets
                // the source's current flag, which is true on this class's path because the source
                // was just set in scope, and false on TreeNotInScopeMarker's path.
                if(relInfo.isToSourceIsComposite())
                {
                    boolean isInScope = ((GMDObject)source).isInScope();
                    MDFScopeUtil.visitScope(visitor, proxy, isInScope);
                }
            }
        }
    }
    
    private static Object getMdfObjectIfPossible(MDFOutermostPackage mdfModel, Object artifact)
    {
        if(artifact instanceof AbstractMDFObjectProxy)
        {
            Object realArtifact = mdfModel.getElementByXmiId(((AbstractMDFObjectProxy)artifact).getXmiid());
            if(null != realArtifact)
            {
                artifact = realArtifact;
            }
        }
        return artifact;
    }
}
