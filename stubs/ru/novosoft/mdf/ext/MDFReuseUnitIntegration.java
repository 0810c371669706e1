package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFReuseUnitIntegration.
 */
public interface MDFReuseUnitIntegration {
}
