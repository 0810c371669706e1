package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a new or renamed branch.
 */
public class MDFBranchChange<T> extends AbstractMDFModelChange<T> {

  public String _branchUUID;

  public String _branchName;
}
