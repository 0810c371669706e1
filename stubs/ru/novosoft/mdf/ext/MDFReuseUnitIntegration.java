package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's integration of a reuse unit: the model object that assigns artifacts
 * to a reuse unit for integration.
 */
public interface MDFReuseUnitIntegration extends MDFObject {

  MDFReuseUnit mdfGetAssignedReuseUnit();
}
