package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFReuseUnitCoreIntegrationOwner.
 */
public interface MDFReuseUnitCoreIntegrationOwner {
}
