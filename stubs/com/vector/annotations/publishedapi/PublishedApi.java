package com.vector.annotations.publishedapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's annotation PublishedApi.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PublishedApi {
}
