/*
 * Reads scope state from flags already stored on each GMDObject instead of calculating it, and
 * reports no additional scope roots.
 */
package vi.mdf.nodsl.modeling.util.scope.state;

import com.elredor.generalStore.model.GMDObject;

import java.util.Collection;
import java.util.Collections;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Scope state provider reading the scope flags of GMD {@link MDFObject}s.
 */
public class FlagScopeStateProvider extends AbstractScopeStateProvider {

	@Override
	public boolean isOutOfScopeNavigable(MDFObject mdfObject) {
		// The cast means any MDFObject that is not a GMDObject throws ClassCastException here and
		// in isInScope.
		return  ((GMDObject)mdfObject).isOutOfScopeNavigable();
	}

	@Override
	public boolean isInScope(MDFObject mdfObject) {
		return  ((GMDObject)mdfObject).isInScope();
	}

	@Override
	public Collection<String> getAdditionalScopeRoots() {
		return Collections.emptySet();
	}

}
