package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IMDFRefusedActionListener.
 */
public interface IMDFRefusedActionListener {
}
