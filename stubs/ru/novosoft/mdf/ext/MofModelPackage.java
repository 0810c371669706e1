package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's outermost package of the MOF model itself (the metamodel's own
 * repository). The project only tests outermost packages against it with instanceof.
 */
public interface MofModelPackage {
}
