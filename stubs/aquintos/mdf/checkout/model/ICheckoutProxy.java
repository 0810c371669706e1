package aquintos.mdf.checkout.model;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's checkout proxy: the memento of one model element that is a candidate
 * for checkout, with its original and target branch and revision.
 */
public interface ICheckoutProxy {

  /** XMI-ID of the element. */
  String getRefXmiid();

  /** XMI-ID of the parent element. */
  String getParentReference();

  String getContextUUID();

  MDFObject getMDFObject(MDFOutermostPackage outermostPackage);

  String getOriginalBranch();

  String getOriginalBranchUUID();

  String getOriginalRevision();

  String getTargetBranch();

  /** Sets the target branch name; returns the previous one. */
  String setTargetBranch(String targetBranch);

  String getTargetBranchUUID();

  void setTargetBranchUUID(String targetBranchUUID);

  String getTargetRevision();

  void setTargetRevision(String targetRevision);

  boolean isBranched();

  boolean isDerivative();

  boolean isReused();

  boolean isVersioned();

  ICheckoutReuseContainer getReuseContainer();

  void setReuseContainer(ICheckoutReuseContainer reuseContainer);

  void addCausedBy(ICheckoutCause causedBy);
}
