package vi.mdf.nodsl.modeling.util.event;

import aquintos.mdf.AbstractMDFObjectProxy;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectProxyAccessAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Utility class for collecting all MDFObjectProxy instances created in the calling thread
 * while an active instance of this class exists.
 * 
 */
public class MDFObjectProxyCollector extends AbstractMDFObjectProxyCollector
{
  /** Optional Runnable executed if a MDFObjectProxy was found. */
  private final Runnable _onFoundExecution;
  
  /** The outermost package we use for refinding proxy instances. */
  private MDFOutermostPackage _outermost;
  
  /**
   * Constructor (relevant/current thread = the one calling this constructor).
   * 
   * @param outermost The outermost package we use for refinding proxy instances.
   *                  This parameter may be null, which leads to the MDFObjectProxy being returned unchanged.
   */
  public MDFObjectProxyCollector(final MDFOutermostPackage outermost)
  {
    this(outermost, null);
  }
  
  /**
   * Constructor (relevant/current thread = the one calling this constructor).
   * 
   * @param outermost The outermost package we use for refinding proxy instances.
   *                  This parameter may be <code>null</code>, which leads to the MDFObjectProxy being returned unchanged.
   * @param onFoundExecution Optional Runnable executed if a MDFObjectProxy was found (not threadsafe, may be null).
   */
  public MDFObjectProxyCollector(final MDFOutermostPackage outermost, final Runnable onFoundExecution)
  {
    // May be null. In that case getCurrentProxy hands back the source proxy unchanged.
    _outermost = outermost;
    _onFoundExecution = onFoundExecution;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void refusedObjectAccess(final MDFRefusedObjectProxyAccessAction action)
  {
    // Only actions raised on the thread that constructed this collector are recorded. Actions from
    // other threads are ignored.
    if (Thread.currentThread() == _relevantThread)
    {
      // Swap the snapshot proxy for the current one before storing it, so callers see up-to-date
      // instances.
      final AbstractMDFObjectProxy proxy = getCurrentProxy(action.getSource());
      _proxies.add(proxy);
      
      // Runs once per recorded action, on the constructing thread.
      if (_onFoundExecution != null)
      {
        // Note: not threadsafe.
        _onFoundExecution.run();
      }
    }
  }
  
  /**
   * The MDF meta data warnings base on snapshot contents, which can be outdated.
   * This method gets the current proxy (from the outermost model of this collector)
   * if it exists there and this changes our return value.
   * 
   * @param proxy The proxy instance that raised the warning.
   * @return The current proxy instance from the outermost model if possible and unambiguously identifiable
   *         or otherwise the provided to source proxy instance.
   */
  private AbstractMDFObjectProxy getCurrentProxy(AbstractMDFObjectProxy proxy)
  {
    AbstractMDFObjectProxy currentProxy = proxy;
    
    if (_outermost == null)
    {
      return currentProxy;
    }
    
    String xmiid = proxy.getXmiid();
    // The outermost package must implement IInternalMDFOutermostPackage, or this cast throws
    // ClassCastException.
    currentProxy = ((IInternalMDFOutermostPackage) _outermost).getProxy(xmiid);
    
    // Fall back to the source proxy when the xmiid is unknown in the current model or already maps
    // to the same instance.
    if (currentProxy == null || currentProxy == proxy)
    {
      return proxy;
    }
    
    return currentProxy;
  }
}
