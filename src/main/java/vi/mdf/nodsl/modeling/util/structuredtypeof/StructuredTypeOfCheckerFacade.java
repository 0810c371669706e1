/*
 * OSGi component that maps artifact classes to structured sync checkers as they bind and unbind.
 * It resolves an artifact's type through the checker registered for the artifact's class. Bound
 * checkers are kept in binding order, so when one leaves, each of its classes is re-registered to
 * the first remaining checker that supports it. Types without completely defined structure are
 * pooled from all bound checkers.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.novosoft.mdf.ext.IMDFStructuredSyncChecker;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.CachedClassToObjectMapping;

@Component(service = IStructuredTypeOfCheckerFacade.class)
public class StructuredTypeOfCheckerFacade implements IStructuredTypeOfCheckerFacade {

  private final CachedClassToObjectMapping<MDFObject, IMDFStructuredSyncChecker<?>> _structuredSyncCheckerMapping;
  private final Collection<Class<? extends MDFObject>> _typesWithoutCompletelyDefinedStructure;
  private final Collection<IMDFStructuredSyncChecker<?>> _boundCheckers;

  public StructuredTypeOfCheckerFacade() {
    _structuredSyncCheckerMapping = new CachedClassToObjectMapping<>();
    // Copy-on-write, so callers iterating the collection returned by
    // getTypesWithoutCompletelyDefinedStructure see a stable snapshot while binding changes it.
    _typesWithoutCompletelyDefinedStructure = new CopyOnWriteArrayList<>();
    _boundCheckers = new ArrayList<>();
  }

  @Override
  public MDFObject getType(MDFObject artifact, boolean considerBaseType) {
    IMDFStructuredSyncChecker<?> checkerForArtifact = _structuredSyncCheckerMapping.getObjectByClass(artifact.getClass());
    MDFObject relevantArtifact = artifact;
    MDFObject type = null;
    if (checkerForArtifact != null) {
      do {
        relevantArtifact = checkerForArtifact.getTypeForArtifact(relevantArtifact);
        if (relevantArtifact != null) {
          type = relevantArtifact;
        }
      } while (considerBaseType && relevantArtifact != null);
    }

    return type;

  }

  @Override
  public Collection<Class<? extends MDFObject>> getTypesWithoutCompletelyDefinedStructure() {
    return _typesWithoutCompletelyDefinedStructure;
  }

  @Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.DYNAMIC)
  public synchronized void bindIMDFStructuredSyncChecker(IMDFStructuredSyncChecker<?> checker) {
    _boundCheckers.add(checker);
    _typesWithoutCompletelyDefinedStructure.addAll(checker.getTypesWithoutCompletelyDefinedStructure());
    for (Class<? extends MDFObject> typeOfClass : checker.getSupportedTypeOfClasses()) {
      this._structuredSyncCheckerMapping.register(typeOfClass, checker);
    }
  }

  public synchronized void unbindIMDFStructuredSyncChecker(IMDFStructuredSyncChecker<?> checker) {
    _boundCheckers.remove(checker);
    for (Class<? extends MDFObject> type : checker.getTypesWithoutCompletelyDefinedStructure()) {
      // List.remove drops only the first occurrence, so a class reported by two checkers is still
      // listed once after one of them unbinds.
      _typesWithoutCompletelyDefinedStructure.remove(type);
    }
    for (Class<? extends MDFObject> typeOfClass : checker.getSupportedTypeOfClasses()) {
      this._structuredSyncCheckerMapping.deregister(typeOfClass);
      for (IMDFStructuredSyncChecker<?> other : _boundCheckers) {
        if (other.getSupportedTypeOfClasses().contains(typeOfClass)) {
          this._structuredSyncCheckerMapping.register(typeOfClass, other);
          break;
        }
      }
    }
  }

}
