package vi.mdf.nodsl.modeling.util.scope;

import ru.novosoft.mdf.ext.IAccessFilter;

/**
 * Extension to the NODSL MDF access filter that adds scope check to loading.
 */
public interface IScopeFilter extends IAccessFilter
{
   // actual filter code is inherited
}
