package com.vector.annotations.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's annotation KeepClassMembers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeepClassMembers {
}
