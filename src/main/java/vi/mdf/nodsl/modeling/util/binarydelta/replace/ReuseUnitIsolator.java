/*
 * Cuts plain association links that lead from a reuse unit hierarchy's core and boundary artifacts
 * to objects outside that hierarchy. It first gathers an internal context for the complete
 * hierarchy, made of each unit's subtree plus its core and boundary artifacts with their subtrees.
 * Only then does it visit the core and boundary artifacts and drop references whose targets are
 * outside that context. Because the context is complete before any removal starts, the outcome
 * does not depend on the order in which artifacts are visited.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

/**
 * Removes relations of the artifacts of a reuse unit hierarchy that point outside of that hierarchy's context.
 */
public class ReuseUnitIsolator {
    public void isolate(MDFReuseUnit rootReuseUnit) {
        // Includes the reuse units' own subtrees, so links from core or boundary artifacts into a
        // unit's contents survive.
        Set<MDFObject> completeReuseUnitContext = new HashSet<>();
        // Only these artifacts are isolated; objects that sit in a unit's subtree but not in any
        // core or boundary keep all their links.
        Set<MDFObject> completeCoreAndBoundaryIncludingSubtrees = new HashSet<>();
        Set<MDFReuseUnit> completeReuseUnitHierarchy = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(rootReuseUnit);
        for (MDFReuseUnit reuseUnit : completeReuseUnitHierarchy) {
            reuseUnit.subtree().forEach(completeReuseUnitContext::add);
            Set<MDFObject> coreAndBoundaryIncludingSubtrees = MDFReuseUnitUtility.fetchCoreAndBoundaryIncludingSubtrees(reuseUnit);
            completeReuseUnitContext.addAll(coreAndBoundaryIncludingSubtrees);
            completeCoreAndBoundaryIncludingSubtrees.addAll(coreAndBoundaryIncludingSubtrees);
        }

        ExternalContextIsolator externalContextIsolator = new ExternalContextIsolator(completeReuseUnitContext);
        for (MDFObject artifact : completeCoreAndBoundaryIncludingSubtrees) {
            externalContextIsolator.isolateArtifact(artifact);
        }
    }

    /**
     * Removes plain association targets that are not part of the given internal context.
     * Composite, type-of and force-copy-context relations are left untouched.
     */
    private static class ExternalContextIsolator {
        private final Set<MDFObject> _internalContext;

        public ExternalContextIsolator(Set<MDFObject> internalContext) {
            _internalContext = internalContext;
        }

        public void isolateArtifact(MDFObject artifact) {
            for (MDFReference reference : artifact.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS)) {
                MDFRelationInfo relationInfo = reference.getRelationInfo();
                // Composite links in either direction, type-of links and force-copy-context links
                // are kept even when they point outside, so containment and typing are never cut
                // here.
                if (!relationInfo.isToTargetIsForceCopyContext() && !relationInfo.isToTargetIsTypeOf() && !relationInfo.isToTargetIsComposite() && !relationInfo.isToSourceIsComposite()) {
                    checkAndRemoveRelationIfNecessary(artifact, relationInfo);
                }
            }
        }

        private void checkAndRemoveRelationIfNecessary(MDFObject artifact,
                                                       MDFRelationInfo relationInfo) {
            // For multi-valued links, external targets are removed through the iterator of the
            // returned collection. Example: targets {X,Y} with only X internal leaves {X}.
            if (relationInfo.isToTargetMultiple()) {
                // it is multiple - the target is a collection of mdf objects
                Collection<?> value = (Collection<?>) artifact.mdfGetValue(relationInfo);
                Iterator<?> iterator = value.iterator();
                while (iterator.hasNext()) {
                    Object target = iterator.next();
                    if (!_internalContext.contains(target)) {
                        iterator.remove();
                    }
                }
            } else {
                // A null single target is left as it is; an external one is cleared by setting the
                // relation, looked up by its name, to null.
                MDFObject target = (MDFObject) artifact.mdfGetValue(relationInfo);
                if (target != null && !_internalContext.contains(target)) {
                    artifact.mdfSetValue(relationInfo.getName(), null);
                }
            }
        }
    }
}
