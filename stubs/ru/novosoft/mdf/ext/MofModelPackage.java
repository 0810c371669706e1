package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MofModelPackage.
 */
public interface MofModelPackage {
}
