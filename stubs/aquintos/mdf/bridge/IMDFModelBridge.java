package aquintos.mdf.bridge;

import com.elredor.generalStore.model.IModelBridge;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.XmiReader;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;

/**
 * Stand-in for the host's bridge between a metamodel and an outermost package of MDF model
 * objects: creates objects and relations by name, maps names to metaclasses and reads and writes
 * attribute values.
 *
 * @param <T_Element> the element type the bridge names (see {@link #getNameOfElement})
 * @param <T_Class> the metaclass type
 * @param <T_Enum> the enumeration type
 */
public interface IMDFModelBridge<T_Element, T_Class, T_Enum> extends IModelBridge<MDFObject, T_Element, T_Class, T_Enum> {

  /** The outermost package of the model. */
  @Override
  MDFOutermostPackage getGenericExtend();

  XmiReader getXMIReader();

  IMDFMetaModelInfo getMetamodelDependantStorage();

  /** Creates a model object of the metaclass with the given local name in the given namespace. */
  MDFObject createMDFObjectByName(String localName, String nsURI);

  /** Creates the enumeration literal of the attribute's type from its name. */
  RefEnum createEnumMDFObject(MDFAttributeInfo attributeInfo, String literal);

  /** Creates the composite relation of the given (short) name between two objects given by XMI-ID. */
  IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND createMDFRelation(String relationName,
      String sourceXmiid, String targetXmiid);

  /** Creates a non-composite relation of the given (short) name from source to target. */
  IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND makeNonCompositeRelation(MDFObject source,
      MDFObject target, String relationName);

  /** Sets the attribute of the object from its XMI string value. */
  void writeAttributeOnObject(String value, MDFObject mdfObject, MDFAttributeInfo attributeInfo);

  Object getModelElementByXMIID(String xmiid);

  /** The short (method) name of a qualified attribute or relation name. */
  String extractMethodName(String qualifiedName);

  boolean isVolatileAttribute(String attributeName);

  /** Whether the opposite end of the qualified relation ("Class.role") is composite. */
  boolean isOppositeComposite(String qualifiedRelationName);

  String getNameOfElement(T_Element element);

  void setNameOfElement(T_Element element, String name);

  /** The Java interface of the metaclass with the given local name in the given namespace, or null. */
  Class<? extends MDFObject> getClassFromLocalName(String localName, String nsURI);

  /** The class proxy (class class) of a metaclass interface. */
  Class<? extends RefClass> getClassClassFromInterface(Class<?> interfaceClass) throws ClassNotFoundException;

  /** The Java class of the metaclass with the given (qualified) name. */
  Class<?> getClassForName(String name) throws ClassNotFoundException;

  Collection<MofClass> getAllMofClasses();

  List<RefBaseObject> getAllUMLClasses();
}
