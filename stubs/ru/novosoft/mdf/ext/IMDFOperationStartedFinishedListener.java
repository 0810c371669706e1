package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's listener to the start and end of repository operations.
 */
public interface IMDFOperationStartedFinishedListener {

  void operationStarted();

  void operationFinished();

  /** Called after the events of a finished operation have been fired. */
  void operationFinishedPostEvents();
}
