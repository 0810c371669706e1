package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IMDFContextMappingChangedListener.
 */
public interface IMDFContextMappingChangedListener {
}
