/*
 * Collects the model objects that deleting given objects would drag along, by running a
 * DeletePropagator on each object together with the deletion propagators bound from the OSGi
 * registry. Single-object entry points fill one shared set and throw
 * DeletionPropagationFailedException when propagation meets a protected object or a reuse without
 * write access. getDeletePropagationResult instead sorts elements into deletable and
 * authority-protected groups. The collection variant also asks the custom propagators for
 * additional elements and expands those in turn.
 */
package vi.mdf.nodsl.modeling.util.deletion;

import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.status.nodsl.base.IResultStatus;

/**
 * The implementation of {@link IMDFDeletion} interface.
 * 
 *
 */
@Component
public final class DeletePropagationHelper implements IMDFDeletion {

   /**
    * OSGi binds and unbinds propagators on other threads, hence the synchronized set; iterate it
    * only through getCustomDeletePropagators.
    */
   private Set<IDeletionPropagator> _deletionPropagators = Collections.synchronizedSet(new HashSet<>());

   /**
    * Binds a custom {@link IDeletionPropagator} from the OSGi registry.
    * 
    * @param deletionPropagators The custom deletion propagators.
    */
   @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
   public void bindIDeletionPropagator(IDeletionPropagator deletionPropagators) {
      _deletionPropagators.add(deletionPropagators);
   }

   /**
    * Gets called when a custom deletion propagator is unbound from the OSGI registry.
    * 
    * @param deletionPropagators The custom deletion propagators.
    */
   public void unbindIDeletionPropagator(IDeletionPropagator deletionPropagators) {
      _deletionPropagators.remove(deletionPropagators);
   }

   @Override
   public Collection<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, boolean includeReuses, boolean onlyContext,
         IProgressMonitor monitor) {
      // Insertion order keeps objects in the order propagation found them; repeated finds collapse
      // to one entry.
      Set<MDFObject> toDelete = new LinkedHashSet<>();
      gatherObjectsToDelete(objectToDelete, toDelete, includeReuses, onlyContext);
      return toDelete;

   }

   private void gatherObjectsToDelete(MDFObject objectToDelete, Set<MDFObject> toDelete,
         boolean includeReuses, boolean onlyContext) {

      // if the object is already removed from the model no further deletion has to happen
      if (objectToDelete.mdfIsRemoved()) {
         return;
      }
      IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) objectToDelete.mdfGetOutermostPackage();
      // Hints to the model database that the subtree below this object is about to be traversed,
      // before propagation walks it.
      outermost.getDB().hintSubtreeTraverse(objectToDelete);

      // The object itself is propagated first, into the same set; onlyContext doubles as the
      // in-context flag here.
      gatherObjectsToDelete(objectToDelete, toDelete, onlyContext);

      if (!includeReuses) {
         return;
      }

      Set<MDFObject> reuses;
      // Reuses are looked up with authority management disabled; try-with-resources closes that
      // scope even if the lookup throws.
      try (MDFAutoCloseable authorityScope = outermost.execWithAuthorityManagementDisabled()) {
         // An in-context deletion of a child whose composite is reused asks for reuses with
         // auto-checkout considered. A full deletion asks for all reuses, and any other in-context
         // deletion has none.
         if (onlyContext
               && objectToDelete.refImmediateComposite() != null
               && MDFObjectUtil.isReUsed(objectToDelete.refImmediateComposite())) {
            reuses = MDFObjectUtil.getReusesOfObjectConsideringAutoCheckoutForDelete(objectToDelete, false);
         } else {
            if (!onlyContext) {
               reuses = MDFObjectUtil.getReUsesOfObject(objectToDelete, false, onlyContext);
            } else {
               reuses = Collections.emptySet();
            }
         }
      }
      // All reuses are checked before any is propagated, so one read-only reuse fails the whole
      // call and no reuse is propagated.
      if (reuses.stream().anyMatch(reuse -> !reuse.hasWriteAccess())) {
         throw new DeletionPropagationFailedException(objectToDelete);
      }
      for (MDFObject reuse : reuses) {
         // Reuses are always propagated as in-context deletions, whatever onlyContext was, and
         // they share the same result set.
         gatherObjectsToDelete(reuse, toDelete, true);
      }

   }

   @Override
   public Set<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, IProgressMonitor monitor) {
      return gatherObjectsToDelete(objectToDelete, true, monitor);
   }

   @Override
   public Set<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, boolean isDeleteInContext,
         IProgressMonitor monitor) {

      Set<MDFObject> toDelete = new LinkedHashSet<>();
      gatherObjectsToDelete(objectToDelete, toDelete, isDeleteInContext);
      return toDelete;

   }

   private void gatherObjectsToDelete(MDFObject objectToDelete, Set<MDFObject> toDelete, boolean isDeleteInContext) {
      // An error status holds a singleton with the protected object, so its first element is the
      // object to report.
      IResultStatus<Set<MDFObject>> propagatedObjectsToDelete = getPropagatedObjectsToDelete(objectToDelete, toDelete,
            isDeleteInContext);
      if (!propagatedObjectsToDelete.isOK()) {
         throw new DeletionPropagationFailedException(propagatedObjectsToDelete.getResult().iterator().next());
      }
   }

   @Override
   public DeletionPropagationCollectionResult getDeletePropagationResult(Collection<? extends RefObject> elements2Delete,
         IProgressMonitor monitor) {

      DeletionPropagationCollectionResult deletionPropagationCollectionResult = new DeletionPropagationCollectionResult();

      for (RefObject refObject : elements2Delete) {
         // Skips elements swept up by an earlier element or already marked protected; e.g. if A
         // propagates to {A, B}, a later B in the input is not processed again.
         if (deletionPropagationCollectionResult.getDeletableElements().contains(refObject)
               || deletionPropagationCollectionResult.getAuthorityProtectedElements().contains(refObject)) {
            continue;
         }

         // Each element gets a fresh set, so on failure only its protected object is recorded and
         // earlier results stay untouched.
         IResultStatus<Set<MDFObject>> propagatedObjectsToDeleteResult = getPropagatedObjectsToDelete((MDFObject) refObject,
               true);
         Set<MDFObject> result = propagatedObjectsToDeleteResult.getResult();
         if (!propagatedObjectsToDeleteResult.isOK()) {
            deletionPropagationCollectionResult.getAuthorityProtectedElements().addAll(result);
         } else {
            deletionPropagationCollectionResult.getDeletableElements().addAll(result);
         }
      }

      return deletionPropagationCollectionResult;
   }

   private IResultStatus<Set<MDFObject>> getPropagatedObjectsToDelete(MDFObject refObject, Set<MDFObject> toDelete,
         boolean isDeleteInContext) {

      // The propagator gets a snapshot of the custom propagators and writes its finds straight
      // into toDelete.
      DeletePropagator propagator = new DeletePropagator(getCustomDeletePropagators(), toDelete);
      try {
         propagator.getPropagatedObjectsToDelete(refObject, isDeleteInContext);
      } catch (DeletionPropagationFailedException e) {
         // The failure becomes an error status instead of an exception, holding only the protected
         // object.
         return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(),
               Collections.singleton(e.getProtectedObject()),
               4);
      }

      return ResultStatus.createOK(toDelete);
   }

   private IResultStatus<Set<MDFObject>> getPropagatedObjectsToDelete(MDFObject refObject, boolean isDeleteInContext) {
      return getPropagatedObjectsToDelete(refObject, new LinkedHashSet<>(), isDeleteInContext);
   }

   @Override
   public Set<RefObject> gatherObjectsToDelete(Collection<? extends RefObject> elements2Delete,
         IProgressMonitor monitor) {

      Set<RefObject> result = new HashSet<>();
      for (RefObject refObject : elements2Delete) {
         // Elements already collected through an earlier element's propagation are not propagated
         // again.
         if (!result.contains(refObject)) {
            // Runs as a full deletion without reuses.
            result.addAll(gatherObjectsToDelete((MDFObject) refObject, false, false, monitor));
         }
      }

      // Custom propagators see the whole collected set at once, after standard propagation.
      result.addAll(gatherAdditionalObjectsToDelete(result, monitor));

      return result;
   }

   public Set<RefObject> gatherAdditionalObjectsToDelete(Collection<? extends RefObject> elements2Delete,
         IProgressMonitor monitor) {

      Set<RefObject> addtionalsElementsToDelete = new HashSet<>();
      Set<IDeletionPropagator> customDeletePropagators = getCustomDeletePropagators();
      for (IDeletionPropagator deletionPropagator : customDeletePropagators) {
         // Each custom propagator is asked once; the elements it returns are expanded below but
         // are not passed back to the propagators.
         addtionalsElementsToDelete.addAll(deletionPropagator.getAdditionalElementsToDelete(elements2Delete));
      }

      Set<RefObject> resultElementsToDelete = new HashSet<>(addtionalsElementsToDelete);

      for (RefObject refObject : addtionalsElementsToDelete) {
         // Each extra element is expanded with in-context propagation, and the extra elements
         // themselves stay in the result.
         resultElementsToDelete.addAll(gatherObjectsToDelete((MDFObject) refObject, monitor));
      }

      return resultElementsToDelete;
   }

   /**
    * Gets the custom {@link IDeletionPropagator}
    * 
    * @return The custom {@link IDeletionPropagator}
    */
   private Set<IDeletionPropagator> getCustomDeletePropagators() {
      // Iterating a Collections.synchronizedSet requires holding its lock, and the copy
      // constructor iterates. The copy lets callers loop without the lock while binds and unbinds
      // continue.
      synchronized (_deletionPropagators) {
         return new HashSet<>(_deletionPropagators);
      }
   }

   @Override
   public Set<MDFObject> gatherObjectsToDelete(Collection<? extends MDFObject> selectedToDelete,
         boolean includeReuses, boolean onlyContext, IProgressMonitor monitor) {

      // One set is shared across all selected objects; unlike the single-object variant it is a
      // HashSet, so discovery order is not kept.
      Set<MDFObject> allObjectsToDelete = new HashSet<>();
      for (MDFObject objectToDelete : selectedToDelete)
         gatherObjectsToDelete(objectToDelete, allObjectsToDelete, includeReuses, onlyContext);

      return allObjectsToDelete;
   }
}
