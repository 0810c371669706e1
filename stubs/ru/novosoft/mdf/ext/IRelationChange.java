package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IRelationChange.
 */
public interface IRelationChange {
}
