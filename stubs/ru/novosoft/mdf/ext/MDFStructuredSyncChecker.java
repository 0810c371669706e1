package ru.novosoft.mdf.ext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's structured type-of checker service, registered through Declarative
 * Services as the tool registers its checkers. It handles every model object: the type of an
 * artifact is the target of its metaclass's first single-valued structure-sync relation that
 * links neither to a parent nor to children (the parent link is the structure-sync relation to a
 * composite target). Every type's structure counts as completely defined.
 */
@Component(service = IMDFStructuredSyncChecker.class)
public class MDFStructuredSyncChecker implements IMDFStructuredSyncChecker<MDFObject> {

  @Override
  public Collection<Class<? extends MDFObject>> getSupportedTypeOfClasses() {
    return List.of(MDFObject.class);
  }

  @Override
  public Collection<Class<? extends MDFObject>> getTypesWithoutCompletelyDefinedStructure() {
    return Collections.emptyList();
  }

  @Override
  public MDFObject getTypeForArtifact(MDFObject artifact) {
    for (MDFRelationInfo relationInfo : artifact.mdfGetClass().mdfGetRelationInfos()) {
      if (relationInfo.isStructureSyncRelation() && !relationInfo.isToTargetIsComposite()
          && !relationInfo.isToSourceIsComposite() && !relationInfo.isToTargetMultiple()) {
        Object value = artifact.mdfGetValue(relationInfo);
        if (value instanceof MDFObject) {
          return (MDFObject) value;
        }
      }
    }
    return null;
  }
}
