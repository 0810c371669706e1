package vi.mdf.nodsl.modeling.internal.authority;

import ru.novosoft.mdf.ext.IAccessFilter;

/**
 * Stand-in for the host's registry of the access filters of a repository (filters that hide
 * artifacts, e.g. outside the scope being defined).
 */
public interface IAccessFilterProvider {

  void registerFilter(IAccessFilter filter);

  void deregisterFilter(IAccessFilter filter);
}
