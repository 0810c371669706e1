package host.model;

import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;

import ru.novosoft.mdf.impl.MDFAttributeInfo;

/**
 * Part of the stand-in host's in-memory repository: an attribute of a metaclass defined in code.
 * It carries the repository's attribute info (name, value type, kind, initial value, tags) and the
 * MOF view of it (type, multiplicity, visibility); it may be multi-valued or localized.
 */
public final class MetaAttribute extends MetaElement implements Attribute {

  private final MDFAttributeInfo _info;

  private final Classifier _type;

  private MetaElement.Multiplicity _multiplicity = new MetaElement.Multiplicity(0, 1, false);

  private boolean _localized;

  private VisibilityKind _visibility = VisibilityKindEnum.PUBLIC_VIS;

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
    return _multiplicity;
  }

  @Override
  public VisibilityKind getVisibility() {
    return _visibility;
  }

  /** Whether the attribute holds a list of values. */
  public boolean isMultiple() {
    return _multiplicity.isMultiple();
  }

  /** Whether the attribute is kept per language. */
  public boolean isLocalized() {
    return _localized;
  }

  /** Makes the attribute hold an ordered list of values. */
  public MetaAttribute multiple() {
    _multiplicity = new MetaElement.Multiplicity(0, -1, true);
    return this;
  }

  /** Makes the attribute be kept per language. */
  public MetaAttribute localized() {
    _localized = true;
    return this;
  }

  /** Makes the attribute protected (visibility PROTECTED_VIS). */
  public MetaAttribute protectedVisibility() {
    _visibility = VisibilityKindEnum.PROTECTED_VIS;
    return this;
  }
}
