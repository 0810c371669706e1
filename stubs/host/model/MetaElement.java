package host.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFTag;

/**
 * Part of the stand-in host's in-memory repository: the base of the metamodel elements defined in
 * code (metaclasses, attributes, references, associations, enumerations, tags), answering the MOF
 * reflection the project does on them. Metamodel elements are identified by their qualified name;
 * they are never locked, removed or new. The small element kinds are nested here.
 */
public abstract class MetaElement implements ModelElement {

  private final String _name;

  private final Namespace _container;

  private final List<Tag> _tags = new ArrayList<>();

  private final Set<MDFTag> _mdfTags = EnumSet.noneOf(MDFTag.class);

  protected MetaElement(String name, Namespace container) {
    _name = name;
    _container = container;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public Namespace getContainer() {
    return _container;
  }

  /** The tags of the element ({@link Tag}s). */
  @Override
  public List<Tag> getTag() {
    return Collections.unmodifiableList(_tags);
  }

  /** The repository tags among the element's tags. */
  public Set<MDFTag> getMDFTags() {
    return Collections.unmodifiableSet(_mdfTags);
  }

  /** Puts the tags on this element. */
  public MetaElement tag(MDFTag... tags) {
    for (MDFTag tag : tags) {
      if (_mdfTags.add(tag)) {
        _tags.add(new MetaTag(tag.getTagName(), Collections.emptyList()));
      }
    }
    return this;
  }

  /** Puts a tag with the given id and values on this element (e.g. an editor hint). */
  public MetaElement tag(String tagId, String... values) {
    _tags.add(new MetaTag(tagId, List.of(values)));
    for (MDFTag tag : MDFTag.values()) {
      if (tag.getTagName().equals(tagId)) {
        _mdfTags.add(tag);
      }
    }
    return this;
  }

  public boolean hasTag(MDFTag tag) {
    return _mdfTags.contains(tag);
  }

  @Override
  public String refNLSName() {
    return _name;
  }

  /** The name qualified by the containing namespaces, separated by dots. */
  public String getQualifiedName() {
    return _container instanceof MetaElement ? ((MetaElement) _container).getQualifiedName() + "." + _name : _name;
  }

  @Override
  public String getXMIID() {
    return getQualifiedName();
  }

  @Override
  public String getUUID() {
    return getQualifiedName();
  }

  @Override
  public String refGetType() {
    return getClass().getSimpleName();
  }

  @Override
  public String refGetElementName() {
    return _name;
  }

  /** Only the name is offered as a reflective value. */
  @Override
  public Object refGetValue(String featureName) {
    return "name".equals(featureName) ? _name : null;
  }

  @Override
  public boolean refIsRemoved() {
    return false;
  }

  @Override
  public boolean refIsNewObject() {
    return false;
  }

  @Override
  public boolean refIsLockedByAnyUser() {
    return false;
  }

  @Override
  public boolean refIsLockedByCurrentUser() {
    return false;
  }

  @Override
  public boolean refIsSharedLockedByOtherUser() {
    return false;
  }

  /** Metamodel elements have no meta-metaobject here. */
  @Override
  public RefObject refMetaObject() {
    return null;
  }

  @Override
  public String toString() {
    return refGetType() + "[" + getQualifiedName() + "]";
  }

  /** The multiplicity of an attribute or association end. */
  public static final class Multiplicity implements MultiplicityType {

    private final int _lower;

    private final int _upper;

    private final boolean _ordered;

    Multiplicity(int lower, int upper, boolean ordered) {
      _lower = lower;
      _upper = upper;
      _ordered = ordered;
    }

    public int getLower() {
      return _lower;
    }

    /** -1 for unbounded. */
    @Override
    public int getUpper() {
      return _upper;
    }

    @Override
    public boolean isOrdered() {
      return _ordered;
    }

    boolean isMultiple() {
      return _upper != 1;
    }
  }

  /** A tag put on a metamodel element. */
  public static final class MetaTag extends MetaElement implements Tag {

    private final List<String> _values;

    MetaTag(String tagId, List<String> values) {
      super(tagId, null);
      _values = values;
    }

    @Override
    public String getTagId() {
      return getName();
    }

    @Override
    public List<String> getValues() {
      return _values;
    }
  }

  /** The base of the classifiers: a namespace with supertypes (none unless a metaclass). */
  public abstract static class MetaClassifier extends MetaElement implements Classifier {

    protected MetaClassifier(String name, Namespace container) {
      super(name, container);
    }

    @Override
    public List<MofClass> getSupertypes() {
      return Collections.emptyList();
    }

    @Override
    public Collection<?> getImporter() {
      return Collections.emptyList();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getContents() {
      return Collections.emptyList();
    }
  }

  /** The type of a primitive attribute (String, Integer ...). */
  public static final class DataType extends MetaClassifier {

    DataType(String name) {
      super(name, null);
    }
  }

  /** An enumeration type whose labels are the constants of a Java enum. */
  public static final class Enumeration extends MetaClassifier implements EnumerationType {

    private final Class<? extends Enum<?>> _enumClass;

    Enumeration(String name, Namespace container, Class<? extends Enum<?>> enumClass) {
      super(name, container);
      _enumClass = enumClass;
    }

    /** The names of the enum constants, in declaration order. */
    @Override
    public List<String> getLabels() {
      List<String> labels = new ArrayList<>();
      for (Enum<?> constant : _enumClass.getEnumConstants()) {
        labels.add(constant.name());
      }
      return labels;
    }

    @Override
    public String refNLSName(String label) {
      return label;
    }
  }

  /** A binary association: its two ends are its contents. */
  public static final class MetaAssociation extends MetaClassifier implements Association {

    private final List<End> _ends = new ArrayList<>(2);

    MetaAssociation(String name, Namespace container) {
      super(name, container);
    }

    @Override
    public List<End> getContents() {
      return Collections.unmodifiableList(_ends);
    }

    void addEnd(End end) {
      _ends.add(end);
    }
  }

  /** An end of an association: its type is the class at this end. */
  public static final class End extends MetaElement implements AssociationEnd {

    private final MetaClass _type;

    private Multiplicity _multiplicity;

    private final boolean _composite;

    End(String name, MetaAssociation association, MetaClass type, Multiplicity multiplicity, boolean composite) {
      super(name, association);
      _type = type;
      _multiplicity = multiplicity;
      _composite = composite;
      association.addEnd(this);
    }

    @Override
    public MetaClass getType() {
      return _type;
    }

    @Override
    public Multiplicity getMultiplicity() {
      return _multiplicity;
    }

    void setMultiplicity(Multiplicity multiplicity) {
      _multiplicity = multiplicity;
    }

    /** COMPOSITE when the object at this end is the whole that contains the one at the other end. */
    @Override
    public AggregationKindEnum getAggregation() {
      return _composite ? AggregationKindEnum.COMPOSITE : AggregationKindEnum.NONE;
    }

    boolean isComposite() {
      return _composite;
    }

    @Override
    public End otherEnd() {
      for (End end : ((MetaAssociation) getContainer()).getContents()) {
        if (end != this) {
          return end;
        }
      }
      return null;
    }
  }
}
