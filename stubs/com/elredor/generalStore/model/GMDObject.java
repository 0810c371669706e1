package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type GMDObject.
 */
public interface GMDObject {
}
