package javax.jmi.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's annotation Reference.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Reference {
}
