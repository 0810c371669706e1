package javax.jmi.model;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's XMI reader of a metamodel: maps XMI class names (local, or with a
 * namespace URI) to model interfaces, class proxy interfaces and qualified names.
 */
public interface XmiReader {

  /** The model interface for the given local class name, or null if unknown. */
  Class<? extends MDFObject> getClass4LocalName(String localName);

  /** The model interface for the given class of the given namespace, or null if unknown. */
  Class<? extends MDFObject> getClass(String nsURI, String className);

  /** The class proxy interface for the given local class name, or null if unknown. */
  Class<? extends MDFClass<?>> getClassClass4LocalName(String localName);

  /** The class proxy interface for the given class of the given namespace, or null if unknown. */
  Class<? extends MDFClass<?>> getClassClass(String nsURI, String className);

  /** The qualified name of the given class of the given namespace. */
  String getQualifiedName(String nsURI, String className);
}
