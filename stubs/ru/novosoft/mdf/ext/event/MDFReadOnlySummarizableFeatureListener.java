package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's summarizable feature listener that only reads the model while it is
 * notified.
 */
public interface MDFReadOnlySummarizableFeatureListener extends MDFSummarizableFeatureListener {
}
