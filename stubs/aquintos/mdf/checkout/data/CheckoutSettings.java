package aquintos.mdf.checkout.data;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's settings of one checkout: a plain bean with public fields.
 */
public class CheckoutSettings {

  /** The objects the user selected for checkout. */
  public Collection<MDFObject> _initialSelectedObjects;

  /** Whether the children of the selected objects are checked out too. */
  public boolean _checkoutWithChildren;

  /** Checkout before a backup: reuses are not added. */
  public boolean _preBackupMode;

  /** The branch name to use, or null. */
  public String _branchName;

  public CheckoutHint _checkoutHint = CheckoutHint.AUTO;
}
