/*
 * Holds two insertion-ordered sets of model objects, one for deletable objects and one for
 * protected ones.
 */
package vi.mdf.nodsl.modeling.util.deletion;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

public class DeletionPropagationCollectionResult {

  private Set<MDFObject> _deletableElements;

  private Set<MDFObject> _authorityProtectedElements;

  public DeletionPropagationCollectionResult() {
    _deletableElements = new LinkedHashSet<>();
    _authorityProtectedElements = new LinkedHashSet<>();
  }

  /**
   * Returns the live set, so callers fill it directly.
   */
  public Set<MDFObject> getDeletableElements() {
    return _deletableElements;
  }

  public Set<MDFObject> getAuthorityProtectedElements() {
    return _authorityProtectedElements;
  }

}
