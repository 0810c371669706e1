package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IMDFOperationStartedFinishedListener.
 */
public interface IMDFOperationStartedFinishedListener {
}
