package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IRemovedRelation.
 */
public interface IRemovedRelation {
}
