/*
 * Adapts an MDFOutermostPackage to IModelChangeVisitorRegistry by forwarding each register or
 * deregister call to the package's delta methods, using the same purpose key and transaction flag.
 */
package vi.mdf.nodsl.modeling.util.container;

import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.IModelChangeVisitorRegistry;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class DefaultModelChangeVisitorRegistryDelegate implements IModelChangeVisitorRegistry
{
  private final MDFOutermostPackage _outermost;
  
  public DefaultModelChangeVisitorRegistryDelegate(MDFOutermostPackage outermost)
  {
    // Fails fast with a NullPointerException at construction, so register and deregister can use
    // the package without checks.
    Objects.requireNonNull(outermost);
    _outermost = outermost;
  }
  
  public void register(String purpose, IModelChangeVisitor<Object> modelChangeVisitor, boolean ensureTransactionMembership)
  {
    _outermost.registerDelta(purpose, modelChangeVisitor, ensureTransactionMembership);
  }

  public void deregister(String purpose, IModelChangeVisitor<Object> modelChangeVisitor, boolean ensureTransactionMembership)
  {
    // Only the purpose and the flag reach the package; the visitor argument is not passed on.
    _outermost.deregisterDelta(purpose, ensureTransactionMembership);
  }
}
