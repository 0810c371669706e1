package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFReuseUnitCoreIntegration.
 */
public interface MDFReuseUnitCoreIntegration {
}
