package aquintos.commonresources.services;

/**
 * Stand-in for the host's type IDialogService.
 */
public interface IDialogService {
}
