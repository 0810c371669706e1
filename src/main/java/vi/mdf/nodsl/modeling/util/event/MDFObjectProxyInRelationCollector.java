package vi.mdf.nodsl.modeling.util.event;

import aquintos.mdf.AbstractMDFObjectProxy;

import java.util.function.Predicate;

import ru.novosoft.mdf.ext.event.MDFRefusedRelationAccessAction;

/**
 * Utility class for collecting all MDFObjectProxy instances created by relation accesses
 * in the calling thread.
 * 
 * Can be used while the outermost package is in read/in-session state for temporarily memorizing
 * the proxies found when executing a closure using relations.
 * Create a instance before the relevant relation transactions happen (best in the try-part of a try-with-resources)
 * and it will afterwards contain the found proxies.
 */
public class MDFObjectProxyInRelationCollector extends AbstractMDFObjectProxyCollector
{
  /**
   * An additional check when the exception for a relation access was thrown,
   * should the MDFObjectProxy actually be out-of-scope for whatever reason in your case?
   * Acts as a predicate, which evaluates to true by default.
   */
  private final Predicate<MDFRefusedRelationAccessAction> _additionalOutOfScopeCheck;

  /**
   * Constructor (relevant/current thread = the one calling this constructor).
   *
   * Collected proxy instances will be not additionally checked for relevancy.
   */
  public MDFObjectProxyInRelationCollector()
  {
    this(null);
  }

  /**
   * Constructor (relevant/current thread = the one calling this constructor).
   *
   * @param additionalOutOfScopeCheck An additional check when the exception for a relation access was thrown,
   *                                  should the MDFObjectProxy actually be out-of-scope for whatever reason in your case? May be null.
   */
  public MDFObjectProxyInRelationCollector(final Predicate<MDFRefusedRelationAccessAction> additionalOutOfScopeCheck)
  {
    // A null check is replaced by an always-true predicate, so test() below never needs a null
    // guard.
    _additionalOutOfScopeCheck = (additionalOutOfScopeCheck == null) ? ((action) -> true) : additionalOutOfScopeCheck;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void refusedRelationAccess(final MDFRefusedRelationAccessAction action)
  {
    // The thread check comes first, so the predicate only ever sees actions from the constructing
    // thread.
    if (Thread.currentThread() == _relevantThread && _additionalOutOfScopeCheck.test(action))
    {
      Object targetArtifact = action.getTargetArtifact();

      // Targets of any other type, including null, are not collected.
      if (targetArtifact instanceof AbstractMDFObjectProxy)
      {
        _proxies.add((AbstractMDFObjectProxy) targetArtifact);
      }
    }
  }
}
