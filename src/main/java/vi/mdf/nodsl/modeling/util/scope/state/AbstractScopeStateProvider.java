package vi.mdf.nodsl.modeling.util.scope.state;

import aquintos.mdf.scope.state.IScopeStateProvider;

/**
 * Contains methods used by mixins of GMD classes to check if they are within
 * scope or out-of-scope navigable.
 */
public abstract class AbstractScopeStateProvider implements IScopeStateProvider {
}
