package com.vector.annotations.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's obfuscation marker: the public members of the annotated class keep
 * their names.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepPublicClassMembers {
}
