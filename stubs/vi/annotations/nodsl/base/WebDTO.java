package vi.annotations.nodsl.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's annotation WebDTO.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface WebDTO {
}
