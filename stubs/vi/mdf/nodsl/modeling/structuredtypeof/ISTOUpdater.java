package vi.mdf.nodsl.modeling.structuredtypeof;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.IComplexTypeSelector;
import ru.novosoft.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's updater that chooses the structured type to set on an artifact.
 */
public interface ISTOUpdater {

  /**
   * The type to set on the artifact for the proposed new type; the selector may let the user
   * choose.
   */
  IResultStatus<MDFObject> getTypeToSet(MDFObject newType, MDFObject artifactToSetType,
      IComplexTypeSelector typeSelector, String targetBranchAndRevisionDisplayName);

  /**
   * The class of the parent under which the type selector offers the types; null if the type is
   * not to be chosen (not structured type-of).
   */
  Class<? extends RefObject> getTypeSelectorParentClass();
}
