package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's class MDFFeatureEvent.
 */
public class MDFFeatureEvent {
}
