package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFReuseUnitBoundaryIntegration.
 */
public interface MDFReuseUnitBoundaryIntegration {
}
