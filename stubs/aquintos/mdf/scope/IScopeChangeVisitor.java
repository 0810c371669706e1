package aquintos.mdf.scope;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's visitor told about objects entering and leaving a scope.
 */
public interface IScopeChangeVisitor {

  void addedToScope(Object mdfObject);

  void removedFromScope(Object mdfObject);

  /** A scope root that stays in scope below a removed root. */
  void addRemainingScopeRoot(MDFObject mdfObject);
}
