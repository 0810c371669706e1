package vi.osgibridging.nodsl.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's annotation BridgingReference.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BridgingReference {
}
