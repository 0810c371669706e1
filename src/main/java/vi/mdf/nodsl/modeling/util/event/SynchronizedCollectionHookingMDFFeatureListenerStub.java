package vi.mdf.nodsl.modeling.util.event;

import java.util.ArrayList;
import java.util.Collections;

/**
 * See {@link HookingMDFFeatureListenerStub}, but synchronized. Useful in editor scopes.
 * 
 */
public class SynchronizedCollectionHookingMDFFeatureListenerStub extends HookingMDFFeatureListenerStub
{
  /**
   * Constructor with synchronized listener collection.
   */
  public SynchronizedCollectionHookingMDFFeatureListenerStub()
  {
    // Single add and remove calls on this list are synchronized.
    super(Collections.synchronizedList(new ArrayList<>(2)));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void unhookAll()
  {
    // Locks this instance so concurrent unhookAll calls cannot interleave their loop and clear.
    super.unhookAll();
  }
}
