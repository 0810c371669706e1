package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's local removal of a relation.
 */
public interface IRemovedRelation extends IRelationChange {
}
