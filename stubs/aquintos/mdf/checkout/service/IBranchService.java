package aquintos.mdf.checkout.service;

/**
 * Stand-in for the host's type IBranchService.
 */
public interface IBranchService {
}
