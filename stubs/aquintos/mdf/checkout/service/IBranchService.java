package aquintos.mdf.checkout.service;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's branch service.
 */
public interface IBranchService {

  /** Renames the branch of the element. */
  void changeBranchName(MDFObject mdfObject, String branchName);
}
