package host.services;

import aquintos.mdf.checkout.service.IBranchService;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Stand-in for the tool's branch service, registered through Declarative Services as the tool
 * registers it. Renaming the branch of an element records the new name for the element's branch
 * UUID in its outermost package (which tells the package's branch listeners).
 */
@Component(service = IBranchService.class)
public class BranchService implements IBranchService {

  @Override
  public void changeBranchName(MDFObject mdfObject, String branchName) {
    ((IInternalMDFOutermostPackage) mdfObject.mdfGetOutermostPackage()).addBranchUuid2Name(mdfObject,
        mdfObject.mdfGetBranch(), branchName);
  }
}
