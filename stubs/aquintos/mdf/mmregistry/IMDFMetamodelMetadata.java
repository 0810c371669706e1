package aquintos.mdf.mmregistry;

import aquintos.mmregistry.IMetamodelMetadata;

import java.util.Collection;
import java.util.Optional;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's MDF-specific metadata of a metamodel (an OSGi service per metamodel).
 */
public interface IMDFMetamodelMetadata extends IMetamodelMetadata {

  ISubModelContextKnowledge getSubModelContextKnowledge();

  IDeltaModelReplaceTransformationTypeOfContainerProvider getReplaceTypeOfContainerProvider();

  /** Names of the metaclasses whose instances must always be loaded. */
  Collection<String> getMandatoryMetaClasses();

  /** Whether the relation is exempt from the lower bound check. */
  boolean isLowerBoundCheckWhiteListed(MDFRelationInfo relationInfo);

  /** The composite role by which the parent type holds a child type by default, if any. */
  Optional<MDFRelationInfo> getDefaultCompositeParentRole(MDFOutermostPackage outermostPackage,
      Class<? extends MDFObject> parentType, Class<? extends MDFObject> childType);

  /** Updates the structured type-of of the given base type. */
  void executeSTOTypeUpdate(MDFObject baseType);

  /** The version of the transitional support, written into the XMI namespace. */
  String getTransitionalSupportVersion();
}
