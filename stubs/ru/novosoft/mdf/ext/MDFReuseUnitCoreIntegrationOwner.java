package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's owner of core integrations.
 */
public interface MDFReuseUnitCoreIntegrationOwner extends MDFObject {
}
