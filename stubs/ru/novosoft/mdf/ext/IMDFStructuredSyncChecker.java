package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IMDFStructuredSyncChecker.
 */
public interface IMDFStructuredSyncChecker<T> {
}
