/*
 * Picks the type to assign to an artifact. In test runs it returns the proposed type unchanged.
 * Otherwise it gathers the proposed type and its reuses and hands them to the type selector, along
 * with the configured package classes and workspace class. Subclasses decide through
 * getTypeSelectorParentClass whether any selection happens.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.IComplexTypeSelector;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.structuredtypeof.ISTOUpdater;
import vi.status.nodsl.base.IResultStatus;
import vi.testenv.nodsl.base.util.info.TestRunInfo;

public abstract class AbstractStructureTypeOfUpdater implements ISTOUpdater {

  /**
   * Grows with each addPackageClasses call and is never cleared, so adding the same list twice
   * duplicates its entries.
   */
  private List<Class<? extends MDFClass<?>>> _packageClasses = new ArrayList<>();
  private Class<? extends RefObject> _workspaceClass;

  public void addPackageClasses(List<Class<? extends MDFClass<?>>> packageClasses) {
    _packageClasses.addAll(packageClasses);
  }

  public void setWorkspaceClass(Class<? extends RefObject> workspaceClass) {
    _workspaceClass = workspaceClass;
  }

  @Override
  public IResultStatus<MDFObject> getTypeToSet(MDFObject newType, MDFObject artifactToSetType, IComplexTypeSelector typeSelector,
      String targetBranchAndRevisionDisplayName) {
    // return the new type
    if (TestRunInfo.isTestCaseRun()) {
      return new ResultStatus<>(Status.OK_STATUS, newType);
    }
    // if it must not be structuredTypeOf then we do nothing.
    if (getTypeSelectorParentClass() == null) {
      // The OK status carries no type, so the caller gets nothing to set.
      return new ResultStatus<>(Status.OK_STATUS);
    }

    Set<MDFObject> artifactsToShow = new HashSet<>();
    // A null newType leaves the set empty, and the selector is still called with it.
    if (newType != null) {
      artifactsToShow.add(newType);
      artifactsToShow.addAll(MDFObjectUtil.getReUsesOfObject(newType, false));
    }

    return typeSelector.selectType(artifactsToShow, artifactToSetType, getTypeSelectorParentClass(), _packageClasses,
        _workspaceClass, targetBranchAndRevisionDisplayName);
  }

}
