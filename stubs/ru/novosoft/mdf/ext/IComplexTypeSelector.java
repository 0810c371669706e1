package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IComplexTypeSelector.
 */
public interface IComplexTypeSelector {
}
