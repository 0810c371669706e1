package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IAccessFilter.
 */
public interface IAccessFilter {
}
