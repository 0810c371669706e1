package vi.mdf.nodsl.modeling.util.checkin;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.exception.InvisibleArtifactException;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.util.event.AbstractMDFRefusedActionListener;

/**
 * Component that calculates all artifacts that need to be checked-in when the user wants to check-in selected artifacts.
 * Besides the selected artifacts, their children, the root containers of their typeOf artifacts and the reuses of
 * root artifacts are included (see JavaDoc of {@link #calculate(Collection, boolean)}).
 */
public class CheckinArtifactCalculator {
    public CheckinArtifactCalculator() {

    }

    /**
     * Calculates and returns the artifacts that need to be checked-in when the user selected the artifacts given in <code>selectedArtifacts</code>.
     * For example, if a property within a class is changed all reusing resources need to be checked-in too.
     * 
     * @param selectedArtifacts
     *            the selected artifacts for which additional checked-out artifacts need to be calculated.
     * @param evaluateAll
     *            flag which describes whether the complete set of required artifacts needs to be calculated. Set this
     *            to <code>true</code> when all required artifacts should be determined, not only those which are
     *            checked-out at this moment. Be careful when setting this unnecessarily to <code>true</code> as it has
     *            negative performance impact! For example, if this is called when the context menu is opening only the
     *            calculation with value <code>false</code> should be used.
     * @return the set of artifacts that are needed to be included in the check-in, including the artifacts given in
     *         <code>selectedArtifacts</code>.
     * @throws InvisibleArtifactException
     *             if the calculation of the checked-in artifacts accesses invisible artifacts while collecting the
     *             typeOf artifacts.
     */
    public Set<MDFObject> calculate(Collection<? extends MDFObject> selectedArtifacts, boolean evaluateAll) {
        Set<MDFObject> toCheckin = new HashSet<>();
        // Returning here also keeps iterator().next() below from failing on an empty collection.
        if( selectedArtifacts.isEmpty() ) {
            return toCheckin;
        }

        // get first artifact to computed refused access listener. We can do this, because all selected artifacts are assigned to the same package...
        int sizeBefore = 0;
        toCheckin.addAll( selectedArtifacts );
        RefusedActionListener refusedActionListener = new RefusedActionListener();
        MDFOutermostPackage outermostPackage = selectedArtifacts.iterator().next().mdfGetOutermostPackage();
        try {
            // The listener is added inside the try, so the finally block removes it even when an
            // InvisibleArtifactException propagates out of the loop.
            outermostPackage.addMDFRefusedActionListener( refusedActionListener );

            // Repeats until a pass no longer grows the set. Reuses added at the end of one pass
            // get their children and typeOf roots collected only in the next pass. When
            // evaluateAll is false, selected artifacts that are not checked-out drop out, so the
            // set can shrink, which also ends the loop.
            while( toCheckin.size() > sizeBefore ) {
                sizeBefore = toCheckin.size();
                toCheckin = internalCalculate( toCheckin, evaluateAll, refusedActionListener );
            }
            return toCheckin;
        } finally {
            outermostPackage.removeMDFRefusedActionListener( refusedActionListener );
        }
    }

    /**
     * Calculates and returns the artifacts that need to be checked-in when the user selected the artifacts given in <code>selectedArtifacts</code>.
     * For example, if a property within a class is changed all reusing resources need to be checked-in too.
     * 
     * @param selectedArtifacts
     *            the selected artifacts for which additional checked-out artifacts need to be calculated.
     * @param evaluateAll
     *            flag which describes whether the complete set of required artifacts needs to be calculated. Set this
     *            to <code>true</code> when all required artifacts should be determined, not only those which are
     *            checked-out at this moment. Be careful when setting this unnecessarily to <code>true</code> as it has
     *            negative performance impact! For example, if this is called when the context menu is opening only the
     *            calculation with value <code>false</code> should be used.
     * @param refusedActionListener 
     *            the listener that is enabled while typeOf artifacts are collected.
     * @return the set of artifacts that are needed to be included in the check-in, including the processed artifacts
     *         given in <code>selectedArtifacts</code>.
     */
    private Set<MDFObject> internalCalculate(Collection<? extends MDFObject> selectedArtifacts, boolean evaluateAll, RefusedActionListener refusedActionListener) {
        Set<MDFObject> toCheckin = new HashSet<>();
        // Every pass starts from an empty result and re-walks the whole input, so the returned set
        // replaces the caller's set.
        ArrayDeque<MDFObject> unprocessed = new ArrayDeque<>( selectedArtifacts );
        
        // toCheckin and unprocessed form a standard breadth-first search recursion 

        // while there are still unprocessed directly or indirectly related artifacts left,
        // remove the next element from the unprocessed queue that needs to be checked-in
        // and all its related artifacts.
        while( !unprocessed.isEmpty() ) {
            MDFObject currentArtifact = unprocessed.poll();
            // If the artifact is not checked-out, then any change on it has no effect on the
            // checkout data and must not be checked-in. Therefore, the artifact will not be
            // included in the toCheckin structure.
            if( !evaluateAll && !currentArtifact.isCheckedout() ) {
                continue;
            }

            // skip already processed artifacts...
            if( !toCheckin.add( currentArtifact ) ) {
                continue;
            }

            collectDirectChildren( unprocessed, currentArtifact );
            // don't collect invisible types
            refusedActionListener._enabled = true;
            collectTypeOfAndRequiredCheckin( unprocessed, currentArtifact );
            refusedActionListener._enabled = false;
        }

        // reuses need to be checked-in too
        collectReuses( toCheckin );

        return toCheckin;
    }

    /**
     * Calculates the reuses of all root artifacts contained in the set <code>toCheckin</code> and adds it to this set.
     * 
     * @param toCheckin
     *            the set with artifacts to check-in.
     */
    private static void collectReuses(Set<MDFObject> toCheckin) {
        Set<MDFObject> reusesToAdd = new HashSet<>();
        for( MDFObject artifact : toCheckin ) {
            // reuses also need to be checked-in
            if( artifact.mdfIsMDFContainerRoot() && !reusesToAdd.contains( artifact ) ) {
                MContainer<?> container = artifact.mdfGetMDFContainer();
                MContainerType<?> containerType = container.mdfGetContainerType();
                for( MContainerInstance<?> instance : containerType.mdfGetInstances() ) {
                    // all instances except owning one...
                    if( instance != container ) {
                        reusesToAdd.addAll( instance.mdfGetContained() );
                    }
                }
            }
        }

        toCheckin.addAll( reusesToAdd );
    }

    /**
     * Collects all direct children of <code>current</code> and adds them to <code>unprocessed</code>.
     * 
     * @param unprocessed
     *            the set to which children are be added.
     * @param current
     *            the artifact for which all children should be collected.
     */
    private static void collectDirectChildren(Collection<MDFObject> unprocessed, MDFObject current) {
        // collect direct children and add them to the unprocessed set
        Iterable<MDFReference> allReferences = current.mdfReferences( MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false );
        for( MDFReference reference : allReferences ) {
            for (MDFObject element : reference) {
                unprocessed.add(element);
            }
        }
    }

    /**
     * Collects the typeOf and required check-in artifacts and adds them to the <code>unprocessed</code> artifact set.
     * 
     * @param unprocessed
     *            the set to which additional elements should be added.
     * @param mdfObject
     *            the current artifact for which typeOf artifacts are determined.
     */
    protected void collectTypeOfAndRequiredCheckin(Collection<MDFObject> unprocessed, MDFObject mdfObject) {
        // collect typeOf and recursive typeOfs artifacts and add their root containers to the unprocessed set.
        // this will ensure that the types of all root elements are also included...
        Iterable<MDFReference> allReferences = mdfObject.mdfReferences( MDFReferenceIteratorKind.ALL_ASSOCIATIONS, false );
        for( MDFReference reference : allReferences ) {
            if( MDFTag.isTypeOfOrTypeOfLike( reference.getRelationInfo() ) ) {
                for (MDFObject referencedElement : reference) {
                    // add root containers of all typedefs
                    unprocessed.add( referencedElement.mdfGetMDFContainer().mdfGetRoot() );
                }
            }
        }
    }

    // The RefusedActionListener is used to determine if ressources to be checked-in for the selected artifacts
    // use invisible artifacts
    private static class RefusedActionListener extends AbstractMDFRefusedActionListener {
        /**
         * Set and cleared by internalCalculate around typeOf collection only; while false, refused
         * accesses are ignored.
         */
        boolean _enabled;

        /** @see ru.novosoft.mdf.ext.event.MDFRefusedActionListener#refusedObjectAccess(ru.novosoft.mdf.ext.event.MDFRefusedObjectAccessAction) */
        @Override
        public void refusedObjectAccess(MDFRefusedObjectAccessAction action) {
            if(_enabled) {
                throw new InvisibleArtifactException( (MDFObject) action.getSource() );
            }
        }

        @Override
        public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {
            // For proxy accesses, only no-read-access proxies count as invisible; other refused
            // proxy accesses are ignored.
            if(_enabled && action.getSource() instanceof MDFNoReadAccessProxy) {
                throw new InvisibleArtifactException( action.getSource() );
            }
        }
    }
}
