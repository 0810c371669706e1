package aquintos.mdf.modification;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's wrapper of a model element (object or class), optionally narrowed to
 * one attribute, whose modifiable state is asked for. Wrappers of the same element and attribute
 * are equal, so they serve as map keys.
 */
public class ModifiableObjectWrapper {

  private final MDFFeatured _mdfFeatured;
  private final String _attributeName;

  public ModifiableObjectWrapper(MDFFeatured mdfFeatured) {
    this(mdfFeatured, null);
  }

  public ModifiableObjectWrapper(MDFFeatured mdfFeatured, String attributeName) {
    _mdfFeatured = mdfFeatured;
    _attributeName = attributeName;
  }

  public MDFFeatured getMdfFeatured() {
    return _mdfFeatured;
  }

  /** The attribute asked for, or null for the whole element. */
  public String getAttributeName() {
    return _attributeName;
  }

  /** The outermost package of the element, or null without one. */
  public MDFOutermostPackage getOutermostPackage() {
    return _mdfFeatured == null ? null : _mdfFeatured.mdfGetOutermostPackage();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ModifiableObjectWrapper)) {
      return false;
    }
    ModifiableObjectWrapper other = (ModifiableObjectWrapper) obj;
    return Objects.equals(_mdfFeatured, other._mdfFeatured) && Objects.equals(_attributeName, other._attributeName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_mdfFeatured, _attributeName);
  }

  @Override
  public String toString() {
    return _attributeName == null ? String.valueOf(_mdfFeatured) : _mdfFeatured + "." + _attributeName; //$NON-NLS-1$
  }
}
