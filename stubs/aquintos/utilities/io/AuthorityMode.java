package aquintos.utilities.io;

/**
 * Stand-in for the host's authority mode of reading a model: whether the authority (access
 * rights) model is applied.
 */
public enum AuthorityMode {

  /** Access rights are not applied. */
  DISABLED,

  /** Access rights are applied; restricted content is skipped and reading goes on. */
  ENABLED_CONTINUE_ON_RESTRICTION
}
