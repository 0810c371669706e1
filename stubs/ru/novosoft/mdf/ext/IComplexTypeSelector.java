package ru.novosoft.mdf.ext;

import java.util.List;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's selector that lets the user pick the type to set for an artifact from
 * candidate types.
 */
public interface IComplexTypeSelector {

  /**
   * Selects the type to set for the artifact from the candidates, offering the packages and the
   * workspace given as metaclasses; the result carries the selected type (none if cancelled).
   */
  IResultStatus<MDFObject> selectType(Set<MDFObject> candidates, MDFObject artifactToSetType,
      Class<? extends RefObject> parentClass, List<Class<? extends MDFClass<?>>> packageClasses,
      Class<? extends RefObject> workspaceClass, String targetBranchAndRevisionDisplayName);
}
