package host.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

/**
 * Part of the stand-in host's in-memory repository: a metaclass defined in code, with its
 * supertypes, abstract flag, Java interfaces (the instance interface extending MDFObject and the
 * MDFClass sub-interface of its class proxy, both optional), own attributes and references. It
 * answers the MOF reflection on it and gives the repository all features including the inherited
 * ones (supertypes' first). The builder methods ({@link #attribute}, {@link #enumAttribute} ...)
 * define the metaclass; associations are defined on the {@link MetaModel}.
 */
public class MetaClass extends MetaElement.MetaClassifier implements MofClass {

  private final MetaModel _model;

  private final Class<? extends MDFObject> _instanceInterface;

  private final Class<? extends MDFClass<?>> _classInterface;

  private final List<MofClass> _supertypes = new ArrayList<>();

  private final List<MofClass> _subtypes = new ArrayList<>();

  private final List<MetaAttribute> _attributes = new ArrayList<>();

  private final List<MetaReference> _references = new ArrayList<>();

  private boolean _abstract;

  private boolean _reuseUnit;

  private String _traceRole;

  private boolean _coreIntegration;

  private boolean _boundaryIntegration;

  private boolean _integrationOwner;

  /** All features by name (inherited ones included), computed on first use. */
  private Map<String, MDFFeatureInfo> _allFeatures;

  MetaClass(MetaModel model, String name, Class<? extends MDFObject> instanceInterface,
      Class<? extends MDFClass<?>> classInterface, MetaClass... supertypes) {
    super(name, model);
    _model = model;
    _instanceInterface = instanceInterface;
    _classInterface = classInterface;
    for (MetaClass supertype : supertypes) {
      _supertypes.add(supertype);
      supertype._subtypes.add(this);
    }
  }

  /** A metaclass whose instances are managed files. */
  static final class FileClass extends MetaClass implements MofFile {

    FileClass(MetaModel model, String name, Class<? extends MDFObject> instanceInterface,
        Class<? extends MDFClass<?>> classInterface, MetaClass... supertypes) {
      super(model, name, instanceInterface, classInterface, supertypes);
    }
  }

  // ---- builder

  /** Adds a single-valued attribute of the primitive type (initial value: the type's default). */
  public MetaAttribute attribute(String name, MDFPrimitiveType type) {
    Class<?> valueClass = type.getImplementationClass();
    return attribute(name, valueClass, type, AttributeKindEnum.ELEMENT_ATTRIBUTE, defaultValue(valueClass));
  }

  /** Adds an attribute with all its properties given. */
  public MetaAttribute attribute(String name, Class<?> valueClass, MDFPrimitiveType type, AttributeKind kind,
      Object initialValue, MDFTag... tags) {
    MDFAttributeInfo info = new MDFAttributeInfo(getName(), name, valueClass, type, kind, initialValue,
        Arrays.asList(tags), false, false, false);
    return addAttribute(info, new MetaElement.DataType(type != null ? type.name() : valueClass.getSimpleName()));
  }

  /** Adds an attribute whose values are the constants of the enum (initial value: the given one). */
  public <E extends Enum<E>> MetaAttribute enumAttribute(String name, Class<E> enumClass, E initialValue) {
    MDFAttributeInfo info = new MDFAttributeInfo(getName(), name, enumClass, null,
        AttributeKindEnum.ELEMENT_ATTRIBUTE, initialValue, null, false, false, false);
    return addAttribute(info, _model.enumeration(enumClass));
  }

  /** Adds an attribute described by the given info (e.g. a marker attribute). */
  public MetaAttribute addAttribute(MDFAttributeInfo info, javax.jmi.model.Classifier type) {
    MetaAttribute attribute = new MetaAttribute(this, info, type);
    _attributes.add(attribute);
    _model.changed();
    return attribute;
  }

  public MetaClass setAbstract(boolean isAbstract) {
    _abstract = isAbstract;
    return this;
  }

  /** Makes the instances reuse units. */
  public MetaClass reuseUnit() {
    _reuseUnit = true;
    return this;
  }

  /**
   * Makes the instances reuse units whose trace (the assignment to their origin, the reuse unit
   * they succeed) is the single-valued reference of the given role.
   */
  public MetaClass reuseUnit(String traceRole) {
    _reuseUnit = true;
    _traceRole = traceRole;
    return this;
  }

  /** Makes the instances core integrations: their children are core artifacts to integrate. */
  public MetaClass coreIntegration() {
    _coreIntegration = true;
    return this;
  }

  /** Makes the instances boundary integrations: their children are boundary artifacts to integrate. */
  public MetaClass boundaryIntegration() {
    _boundaryIntegration = true;
    return this;
  }

  /** Makes the instances owners (parents) of core and boundary integrations. */
  public MetaClass integrationOwner() {
    _integrationOwner = true;
    return this;
  }

  @Override
  public MetaClass tag(MDFTag... tags) {
    super.tag(tags);
    return this;
  }

  void addReference(MetaReference reference) {
    _references.add(reference);
    _model.changed();
  }

  void clearCache() {
    _allFeatures = null;
  }

  private static Object defaultValue(Class<?> valueClass) {
    if (!valueClass.isPrimitive()) {
      return null;
    }
    if (valueClass == boolean.class) {
      return Boolean.FALSE;
    }
    if (valueClass == int.class) {
      return 0;
    }
    if (valueClass == long.class) {
      return 0L;
    }
    if (valueClass == double.class) {
      return 0d;
    }
    if (valueClass == float.class) {
      return 0f;
    }
    if (valueClass == short.class) {
      return (short) 0;
    }
    return (byte) 0;
  }

  // ---- repository view

  public MetaModel getModel() {
    return _model;
  }

  /** The instance interface, or null if none is given. */
  public Class<? extends MDFObject> getInstanceInterface() {
    return _instanceInterface;
  }

  /** The MDFClass sub-interface of the class proxy, or null if none is given. */
  public Class<? extends MDFClass<?>> getClassInterface() {
    return _classInterface;
  }

  public boolean isReuseUnit() {
    return _reuseUnit || _supertypes.stream().anyMatch(s -> ((MetaClass) s).isReuseUnit());
  }

  /** The role of the reuse units' trace reference (own or inherited), or null. */
  public String getTraceRole() {
    return getAllTypes().stream().map(t -> t._traceRole).filter(r -> r != null).findFirst().orElse(null);
  }

  public boolean isCoreIntegration() {
    return getAllTypes().stream().anyMatch(t -> t._coreIntegration);
  }

  public boolean isBoundaryIntegration() {
    return getAllTypes().stream().anyMatch(t -> t._boundaryIntegration);
  }

  public boolean isIntegrationOwner() {
    return getAllTypes().stream().anyMatch(t -> t._integrationOwner);
  }

  public boolean isFile() {
    return this instanceof MofFile || _supertypes.stream().anyMatch(s -> ((MetaClass) s).isFile());
  }

  /** Whether this class is the given one or one of its subclasses. */
  public boolean isSubtypeOf(MetaClass other) {
    if (this == other) {
      return true;
    }
    for (MofClass supertype : _supertypes) {
      if (((MetaClass) supertype).isSubtypeOf(other)) {
        return true;
      }
    }
    return false;
  }

  /** This class and all its supertypes, this class first. */
  public Set<MetaClass> getAllTypes() {
    Set<MetaClass> types = new LinkedHashSet<>();
    types.add(this);
    for (MofClass supertype : _supertypes) {
      types.addAll(((MetaClass) supertype).getAllTypes());
    }
    return types;
  }

  /** All features by name, inherited ones first. */
  public synchronized Map<String, MDFFeatureInfo> getAllFeatures() {
    if (_allFeatures == null) {
      Map<String, MDFFeatureInfo> features = new LinkedHashMap<>();
      for (MofClass supertype : _supertypes) {
        features.putAll(((MetaClass) supertype).getAllFeatures());
      }
      for (MetaAttribute attribute : _attributes) {
        features.put(attribute.getName(), attribute.getInfo());
      }
      for (MetaReference reference : _references) {
        features.put(reference.getName(), reference);
      }
      _allFeatures = Collections.unmodifiableMap(features);
    }
    return _allFeatures;
  }

  /** The attribute or reference with the name; null if there is none. */
  public MDFFeatureInfo getFeature(String name) {
    return getAllFeatures().get(name);
  }

  public List<MDFAttributeInfo> getAllAttributeInfos() {
    List<MDFAttributeInfo> result = new ArrayList<>();
    for (MDFFeatureInfo feature : getAllFeatures().values()) {
      if (feature instanceof MDFAttributeInfo) {
        result.add((MDFAttributeInfo) feature);
      }
    }
    return result;
  }

  public List<MetaReference> getAllReferences() {
    List<MetaReference> result = new ArrayList<>();
    for (MDFFeatureInfo feature : getAllFeatures().values()) {
      if (feature instanceof MetaReference) {
        result.add((MetaReference) feature);
      }
    }
    return result;
  }

  /** The MOF attribute declaring the attribute with the name (own or inherited); null if none. */
  public MetaAttribute getMetaAttribute(String name) {
    for (MetaClass type : getAllTypes()) {
      for (MetaAttribute attribute : type._attributes) {
        if (attribute.getName().equals(name)) {
          return attribute;
        }
      }
    }
    return null;
  }

  /** The attribute holding an instance's name: the attribute "name", if the class has one. */
  public MDFAttributeInfo getNameAttribute() {
    MDFFeatureInfo feature = getFeature("name");
    return feature instanceof MDFAttributeInfo ? (MDFAttributeInfo) feature : null;
  }

  // ---- MOF view

  @Override
  public boolean isAbstract() {
    return _abstract;
  }

  @Override
  public List<MofClass> getSupertypes() {
    return Collections.unmodifiableList(_supertypes);
  }

  @Override
  public Collection<MofClass> getSubtypes() {
    return Collections.unmodifiableList(_subtypes);
  }

  /** The own attributes and references. */
  @Override
  public List<MetaElement> getContents() {
    List<MetaElement> contents = new ArrayList<>(_attributes);
    contents.addAll(_references);
    return contents;
  }

  /** The association ends whose type is this class. */
  @Override
  public Collection<MetaElement.End> getTypedElements() {
    List<MetaElement.End> ends = new ArrayList<>();
    for (MetaElement.MetaAssociation association : _model.getAssociations()) {
      for (MetaElement.End end : association.getContents()) {
        if (end.getType() == this) {
          ends.add(end);
        }
      }
    }
    return ends;
  }
}
