package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's access filter of a model, which the outermost package's
 * IAccessFilterProvider registers. The project's IScopeFilter extends it and calls nothing on it.
 */
public interface IAccessFilter {
}
