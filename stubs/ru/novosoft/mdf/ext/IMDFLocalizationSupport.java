package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IMDFLocalizationSupport.
 */
public interface IMDFLocalizationSupport {
}
