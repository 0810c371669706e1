package vi.globalevent.collab;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's collaboration event fired after artifacts were checked out: the
 * outermost package and the affected artifacts.
 */
public class CheckoutPostEvent {

  private final MDFOutermostPackage _outermostPackage;
  private final Collection<MDFObject> _affectedArtifacts;

  public CheckoutPostEvent(MDFOutermostPackage outermostPackage, Collection<MDFObject> affectedArtifacts) {
    _outermostPackage = outermostPackage;
    _affectedArtifacts = affectedArtifacts;
  }

  @Override
  public String toString() {
    return "CheckoutPostEvent[" + _outermostPackage + ", " + _affectedArtifacts + "]";
  }
}
