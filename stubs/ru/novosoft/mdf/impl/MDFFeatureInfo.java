package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type MDFFeatureInfo.
 */
public interface MDFFeatureInfo {
}
