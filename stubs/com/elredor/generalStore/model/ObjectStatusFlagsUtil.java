package com.elredor.generalStore.model;

/**
 * Stand-in for the host's class ObjectStatusFlagsUtil.
 */
public class ObjectStatusFlagsUtil {
}
