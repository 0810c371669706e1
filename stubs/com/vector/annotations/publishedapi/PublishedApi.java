package com.vector.annotations.publishedapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's published API marker: the annotated type is part of the published API
 * under the given change policy.
 */
@Retention(RetentionPolicy.CLASS)
public @interface PublishedApi {

  ChangePolicy value();
}
