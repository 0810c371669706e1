package host.model;

import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;

import ru.novosoft.mdf.impl.MDFAttributeInfo;

/**
 * Part of the stand-in host's in-memory repository: an attribute of a metaclass defined in code.
 * It carries the repository's attribute info (name, value type, kind, initial value, tags) and the
 * MOF view of it (type; multiplicity: one value; visibility: public); it may be localized.
 */
public final class MetaAttribute extends MetaElement implements Attribute {

  private final MDFAttributeInfo _info;

  private final Classifier _type;

  private static final MetaElement.Multiplicity SINGLE = new MetaElement.Multiplicity(0, 1, false);

  private boolean _localized;

  MetaAttribute(MetaClass owner, MDFAttributeInfo info, Classifier type) {
    super(info.getName(), owner);
    _info = info;
    _type = type;
  }

  /** The repository's info of this attribute. */
  public MDFAttributeInfo getInfo() {
    return _info;
  }

  @Override
  public Classifier getType() {
    return _type;
  }

  @Override
  public MetaElement.Multiplicity getMultiplicity() {
    return SINGLE;
  }

  @Override
  public VisibilityKind getVisibility() {
    return VisibilityKindEnum.PUBLIC_VIS;
  }

  /** Whether the attribute is kept per language. */
  public boolean isLocalized() {
    return _localized;
  }

  /** Makes the attribute be kept per language. */
  public MetaAttribute localized() {
    _localized = true;
    return this;
  }
}
