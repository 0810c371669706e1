package aquintos.mdf.checkout.data;

/**
 * Stand-in for the host's hint how a checkout decides between a new revision and a new branch.
 */
public enum CheckoutHint {
  /** Decide per element. */
  AUTO,
  /** Decide per element, using the metric's branch name. */
  AUTO_METRIC,
  /** Always branch. */
  BRANCH,
  /** Check out as a new revision where possible. */
  REVISION
}
