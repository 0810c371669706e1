package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFReuseUnitBoundaryIntegrationOwner.
 */
public interface MDFReuseUnitBoundaryIntegrationOwner {
}
