package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IMDFNameProvider.
 */
public interface IMDFNameProvider {
}
