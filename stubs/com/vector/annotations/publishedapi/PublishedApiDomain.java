package com.vector.annotations.publishedapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's published API marker: the domain of the published API the annotated
 * type belongs to.
 */
@Retention(RetentionPolicy.CLASS)
public @interface PublishedApiDomain {

  DomainType value();
}
