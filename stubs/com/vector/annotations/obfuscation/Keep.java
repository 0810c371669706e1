package com.vector.annotations.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's obfuscation marker: the annotated element keeps its name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
