package com.vector.annotations.publishedapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's published API marker: the annotated element is left out of the
 * published API.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepSecretFromPublishedApi {
}
