package vi.mdf.nodsl.modeling.util.event;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * A MDFFeatureListenerStub which has a hooking method, registering a MDFFeatureAware.
 * 
 */
public class HookingMDFFeatureListenerStub extends MDFFeatureListenerStub
{
  /** Internal collection of hooked MDFObjects. */
  private final List<MDFObject> _hookedObjects;
  
  /**
   * Constructor.
   */
  public HookingMDFFeatureListenerStub()
  {
    // Plain list with a small starting capacity. The synchronized subclass passes its own list
    // through the protected constructor instead.
    this(new ArrayList<MDFObject>(2));
  }
  
  /**
   * Constructor with custom listener collection.
   * 
   * @param listenerCollection Collection to use as internal holder list.
   */
  protected HookingMDFFeatureListenerStub(final List<MDFObject> listenerCollection)
  {
    // The list is kept as passed, not copied, so a caller-supplied synchronized list stays the one
    // that is used.
    _hookedObjects = listenerCollection;
  }

  /**
   * Hooking method adding this instance as MDFFeatureListener to passed MDFFeatureAware.
   * 
   * @param refObject MDFFeatureAware to gain access to MDFFeature features.
   */
  public void hook(final RefObject refObject)
  {
    // A null refObject passes the cast and returns below. A non-null object that is not an
    // MDFObject throws ClassCastException.
    final MDFObject mdf = (MDFObject) refObject;
    if (mdf == null)
    {
      return;
    }

    // With a list that allows duplicates, add always returns true, so hooking the same object
    // twice enlists it twice.
    if (enlistObject(mdf))
    {
      mdf.addMDFFeatureListener(this);
    }
  }

  /**
   * Adds Object to internal hookedList, without hooking him as a listener.
   * @param mdfObject Object for enlisting.
   * @return Returns true, if a new enlisting has been possible.
   */
  private boolean enlistObject(final MDFObject mdfObject)
  {
    if (mdfObject == null)
    {
      return false;
    }
    else
    {
      return _hookedObjects.add(mdfObject);
    }
  }

  /**
   * Unhooks a MDFObject specific to a passed RefObject.
   * 
   * @param refObject Object offering the MDFFeatureAware support.
   */
  public void unhook(final RefObject refObject)
  {
    final MDFObject mdf = (MDFObject) refObject;
    if (mdf == null)
    {
      return;
    }

    // Deregister before unlisting. Only one list entry is removed per call.
    mdf.removeMDFFeatureListener(this);
    unlistObject(mdf);
  }
  
  /**
   * Helper method removing passed object from internal holder list.
   * 
   * @param mdf Object to use.
   */
  private void unlistObject(final MDFObject mdf)
  {
    // List.remove drops only the first equal entry and does nothing if the object was never
    // hooked.
    _hookedObjects.remove(mdf);
  }

  /**
   * Unhooks all internally hooked MDFObjects, removing this listener
   * and allowing usage with other instances.
   */
  public void unhookAll()
  {
    for (final MDFObject mdf : _hookedObjects)
    {
      if (mdf != null)
      {
        mdf.removeMDFFeatureListener(this);
      }
    }
    // Cleared only after every listener is removed, so the instance can be hooked to other objects
    // again.
    _hookedObjects.clear();
  }
}
