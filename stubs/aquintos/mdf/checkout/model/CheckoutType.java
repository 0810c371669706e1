package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's reason why one checkout proxy causes another.
 */
public enum CheckoutType {
  Parent,
  Dependent,
  Reused,
  RequiresCheckin,
  TypeOf
}
