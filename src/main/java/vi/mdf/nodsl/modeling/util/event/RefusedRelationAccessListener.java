package vi.mdf.nodsl.modeling.util.event;

import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxy;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.event.MDFRefusedRelationAccessAction;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Helper listener for catching refusedRelationAccesses.
 * 
 */
public class RefusedRelationAccessListener extends AbstractMDFRefusedActionListener
{
  /** Checks if passed relation is relevant for this listener. */
  private final Predicate<MDFRelationInfo> _relevantRelationCheck;

  /** Collected objects that have no read access and one of which's ends is thus replaced by a proxy. */
  private Set<MDFObject> _objectsWithNoReadAssociations = new HashSet<MDFObject>();
  
  /** Collected out-of-scope objects that are proxied. */
  private Set<MDFObjectProxy> _targetOutOfScopeProxies = new HashSet<MDFObjectProxy>();

  /**
   * Constructor.
   * 
   * @param relevantRelationCheck Checks if passed relation is relevant for this listener.
   */
  public RefusedRelationAccessListener(final Predicate<MDFRelationInfo> relevantRelationCheck)
  {
    // Must not be null, because test() is called on every refused access.
    _relevantRelationCheck = relevantRelationCheck;
  }
  
  /**
   * Checks if this instance is in a error state (wrongly replaced relation target(s)).
   * 
   * @return Returns <code>true</code>, if this instance is in a error state.
   */
  public boolean hasErrorState()
  {
    // The listener is in an error state as soon as either set holds at least one entry.
    if (_objectsWithNoReadAssociations.isEmpty() && _targetOutOfScopeProxies.isEmpty())
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Objects for which one end of an association is not readable.
   * 
   * @return Returns all collected objects which have no read access and one of which's ends is thus replaced by a proxy.
   */
  public Set<MDFObject> getObjectsWithNoReadAssociations()
  {
    // Returns the live mutable set, so callers see later additions and can alter its contents.
    return _objectsWithNoReadAssociations;
  }
  
  /**
   * Targets for proxyied associations that are out of scope.
   * 
   * @return Returns collected out-of-scope objects that are proxied.
   */
  public Set<MDFObjectProxy> getTargetOutOfScopeProxies()
  {
    return _targetOutOfScopeProxies;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void refusedRelationAccess(final MDFRefusedRelationAccessAction action)
  {
    // Accesses on relations the predicate rejects are ignored entirely.
    if (_relevantRelationCheck.test(action.getRelationInfo()))
    {
      final Object targetArtifact = action.getTargetArtifact();
      // MDFObjectProxy is checked first. A target matching both types is counted only as out of
      // scope.
      if (targetArtifact instanceof MDFObjectProxy)
      {
        _targetOutOfScopeProxies.add((MDFObjectProxy) targetArtifact);
      }
      else if (targetArtifact instanceof MDFNoReadAccessProxy)
      {
        // Here the source is stored, not the target. It must be an MDFObject, or this cast throws
        // ClassCastException.
        _objectsWithNoReadAssociations.add((MDFObject) action.getSource());
      }
    }
  }
}
