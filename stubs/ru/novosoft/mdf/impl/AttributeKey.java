package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's class AttributeKey.
 */
public class AttributeKey {
}
