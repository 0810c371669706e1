package vi.mdf.nodsl.modeling.util.scope;

import com.vector.annotations.obfuscation.Keep;

/**
 * An enum describing the two possibilities of active or inactive
 * mode of scope definition authority
 *
 */
@Keep
public enum ScopeAuthorityEnum {

    /** Active scope definition mode */
    SCOPE_DEFINITION_MODE_ACTIVE,
    /** Inactive scope definition mode */
    SCOPE_DEFINITION_MODE_INACTIVE
}
