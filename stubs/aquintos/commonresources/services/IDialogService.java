package aquintos.commonresources.services;

/**
 * Stand-in for the host's dialog service: asks the user or informs them.
 */
public interface IDialogService {

  /** @return whether the user answered yes */
  boolean openQuestionDialog(String title, String message);

  void openInformationDialog(String title, String message);
}
