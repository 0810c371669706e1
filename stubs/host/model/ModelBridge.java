/*
 * Name lookups find a metaclass through the package's metamodel and give null when both the given
 * namespace and the metamodel's are set and differ; objects come from the package, relations are
 * linked by the role name after its last dot, and attribute text that matches no listed type is
 * stored as the text itself.
 */
package host.model;

import aquintos.mdf.bridge.IMDFMetaModelInfo;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.bridge.IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND;
import aquintos.mmregistry.IMetamodelIdentifier;
import aquintos.utilities.Pair;

import com.elredor.generalStore.model.GModelBridgeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.XmiReader;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Part of the stand-in host's in-memory repository: the bridge between a {@link MetaModel} and one
 * outermost package. It creates objects and relations by name, maps metaclass names and
 * namespaces to the metaclasses' Java interfaces (as the package's XMI reader), writes attribute
 * values given as text, and answers the association ends of a metaclass.
 */
public final class ModelBridge implements IMDFModelBridge<MDFObject, Object, Object>, XmiReader, IMDFMetaModelInfo {

  private final OutermostPackage _package;

  ModelBridge(OutermostPackage outermostPackage) {
    _package = outermostPackage;
  }

  private MetaModel metaModel() {
    return _package.getMetaModel();
  }

  /** The metaclass with the local or qualified name in the namespace (null: any); null if none. */
  private MetaClass metaClass(String name, String nsURI) {
    if (nsURI != null && metaModel().getNsURI() != null && !nsURI.equals(metaModel().getNsURI())) {
      return null;
    }
    return metaModel().getClass(name);
  }

  @Override
  public OutermostPackage getGenericExtend() {
    return _package;
  }

  @Override
  public IMetamodelIdentifier getMetamodelIdentifier() {
    return metaModel().getIdentifier();
  }

  @Override
  public String getMetaModelDefinition() {
    return metaModel().getName();
  }

  @Override
  public XmiReader getXMIReader() {
    return this;
  }

  @Override
  public IMDFMetaModelInfo getMetamodelDependantStorage() {
    return this;
  }

  // ---- creating

  @Override
  public MDFObject createMDFObjectByName(String name) {
    return createMDFObjectByName(name, null);
  }

  /** @throws GModelBridgeException if the metamodel has no such (concrete) metaclass */
  @Override
  public MDFObject createMDFObjectByName(String localName, String nsURI) {
    MetaClass metaClass = metaClass(localName, nsURI);
    if (metaClass == null || metaClass.isAbstract()) {
      throw new GModelBridgeException();
    }
    return _package.newObject(metaClass, null, null).self();
  }

  @Override
  public RefEnum createEnumMDFObject(MDFAttributeInfo attributeInfo, String literal) {
    return (RefEnum) enumConstant(attributeInfo.getFeatureType(), literal);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object enumConstant(Class<?> enumType, String literal) {
    return RefEnum.findValueOf((Class) enumType, literal).orElse(null);
  }

  /** Links the target (by XMI-ID) into the source's relation of the name. */
  @Override
  public DETAILEDTRANSFORMATIONRESULTKIND createMDFRelation(String relationName, String sourceXmiid,
      String targetXmiid) {
    return makeNonCompositeRelation(_package.getElementByXmiId(sourceXmiid), _package.getElementByXmiId(targetXmiid),
        relationName);
  }

  @Override
  public DETAILEDTRANSFORMATIONRESULTKIND makeNonCompositeRelation(MDFObject source, MDFObject target,
      String relationName) {
    ModelObject object = ModelObject.of(source);
    MDFFeatureInfo feature = object.getMetaClass().getFeature(extractMethodName(relationName));
    if (!(feature instanceof MetaReference)) {
      throw new IllegalArgumentException(relationName + " is no relation of " + source);
    }
    object.link((MetaReference) feature, target, -1);
    return DETAILEDTRANSFORMATIONRESULTKIND.OK;
  }

  /**
   * Converts the text to the attribute's value type (numbers, booleans, enums, locales, text); a
   * rich text is read from its stored expression, loadable from the repository.
   */
  @Override
  public void writeAttributeOnObject(String value, MDFObject mdfObject, MDFAttributeInfo attributeInfo) {
    Class<?> type = attributeInfo.getFeatureType();
    mdfObject.mdfSetValue(attributeInfo.getName(), type == MDFRichText.class && value != null
        ? _package.getMDFRichTextCreator().convertExpressionToRichText(value, true) : parse(value, type));
  }

  private static Object parse(String value, Class<?> type) {
    if (value == null || type == String.class || type == Object.class) {
      return value;
    }
    if (type.isEnum()) {
      return enumConstant(type, value);
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value);
    }
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(value);
    }
    if (type == long.class || type == Long.class) {
      return Long.valueOf(value);
    }
    if (type == double.class || type == Double.class) {
      return Double.valueOf(value);
    }
    if (type == float.class || type == Float.class) {
      return Float.valueOf(value);
    }
    if (type == short.class || type == Short.class) {
      return Short.valueOf(value);
    }
    if (type == byte.class || type == Byte.class) {
      return Byte.valueOf(value);
    }
    if (type == BigInteger.class) {
      return new BigInteger(value);
    }
    if (type == BigDecimal.class) {
      return new BigDecimal(value);
    }
    if (type == Locale.class) {
      return Locale.forLanguageTag(value.replace('_', '-'));
    }
    return value;
  }

  @Override
  public Object getModelElementByXMIID(String xmiid) {
    return _package.getElementByXmiId(xmiid);
  }

  // ---- names

  /** "Class.role" to "role". */
  @Override
  public String extractMethodName(String qualifiedName) {
    return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
  }

  @Override
  public boolean isVolatileAttribute(String attributeName) {
    String name = extractMethodName(attributeName);
    return metaModel().getClasses().stream().map(c -> c.getFeature(name))
        .anyMatch(f -> f instanceof MDFAttributeInfo && ((MDFAttributeInfo) f).isVolatile());
  }

  @Override
  public boolean isOppositeComposite(String qualifiedRelationName) {
    int dot = qualifiedRelationName.lastIndexOf('.');
    MetaClass metaClass = dot < 0 ? null : metaModel().getClass(qualifiedRelationName.substring(0, dot));
    MDFFeatureInfo feature = metaClass == null ? null : metaClass.getFeature(qualifiedRelationName.substring(dot + 1));
    return feature instanceof MetaReference && ((MetaReference) feature).isToTargetIsComposite();
  }

  @Override
  public String getNameOfElement(MDFObject element) {
    return element.mdfGetName();
  }

  @Override
  public void setNameOfElement(MDFObject element, String name) {
    String nameAttribute = element.mdfGetFeatureOfNameAttribute();
    if (nameAttribute != null) {
      element.mdfSetValue(nameAttribute, name);
    }
  }

  // ---- classes

  @Override
  public Class<? extends MDFObject> getClassFromLocalName(String localName) {
    return getClassFromLocalName(localName, null);
  }

  @Override
  public Class<? extends MDFObject> getClassFromLocalName(String localName, String nsURI) {
    MetaClass metaClass = metaClass(localName, nsURI);
    return metaClass == null ? null : metaClass.getInstanceInterface();
  }

  @Override
  public Class<? extends RefClass> getClassClassFromInterface(Class<?> interfaceClass) throws ClassNotFoundException {
    MetaClass metaClass = metaModel().getClass(interfaceClass);
    if (metaClass == null || metaClass.getClassInterface() == null) {
      throw new ClassNotFoundException("No class proxy interface for " + interfaceClass);
    }
    return metaClass.getClassInterface();
  }

  @Override
  public Class<?> getClassForName(String name) throws ClassNotFoundException {
    MetaClass metaClass = metaModel().getClass(name);
    if (metaClass == null || metaClass.getInstanceInterface() == null) {
      throw new ClassNotFoundException(name);
    }
    return metaClass.getInstanceInterface();
  }

  @Override
  public Collection<MofClass> getAllMofClasses() {
    return new ArrayList<>(metaModel().getClasses());
  }

  /** The class proxies of all metaclasses. */
  @Override
  public List<RefBaseObject> getAllUMLClasses() {
    List<RefBaseObject> classes = new ArrayList<>();
    for (MetaClass metaClass : metaModel().getClasses()) {
      classes.add(_package.classProxy(metaClass).self());
    }
    return classes;
  }

  @Override
  public Collection<?> getAllEnumerations() {
    return metaModel().getEnumerations();
  }

  // ---- XMI reader

  @Override
  public Class<? extends MDFObject> getClass4LocalName(String localName) {
    return getClassFromLocalName(localName, null);
  }

  @Override
  public Class<? extends MDFObject> getClass(String nsURI, String className) {
    return getClassFromLocalName(className, nsURI);
  }

  @Override
  public Class<? extends MDFClass<?>> getClassClass4LocalName(String localName) {
    return getClassClass(null, localName);
  }

  @Override
  public Class<? extends MDFClass<?>> getClassClass(String nsURI, String className) {
    MetaClass metaClass = metaClass(className, nsURI);
    return metaClass == null ? null : metaClass.getClassInterface();
  }

  @Override
  public String getQualifiedName(String nsURI, String className) {
    MetaClass metaClass = metaClass(className, nsURI);
    return metaClass == null ? null : metaClass.getQualifiedName();
  }

  // ---- metamodel info

  /** The association ends typed by the class or a supertype, each with its other end. */
  @Override
  public Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass) {
    Collection<Pair<AssociationEnd, AssociationEnd>> ends = new LinkedHashSet<>();
    for (MetaClass type : ((MetaClass) mofClass).getAllTypes()) {
      for (MetaElement.End end : type.getTypedElements()) {
        ends.add(new Pair<>(end, end.otherEnd()));
      }
    }
    return ends;
  }

  @Override
  public String getOppositeRelationName(MDFObject mdfObject, String relationName) {
    MDFFeatureInfo feature = ModelObject.of(mdfObject).getMetaClass().getFeature(relationName);
    return feature instanceof MetaReference ? ((MetaReference) feature).getOppositeRoleName() : null;
  }

  @Override
  public String toString() {
    return "ModelBridge[" + metaModel().getName() + "]" + Objects.toString(_package.getContextId(), "");
  }
}
