package aquintos.modelbridge.io;

/**
 * Stand-in for the host's filter of a model export: tells which metaclass instances, attributes
 * and references are left out. {@code T} is the type of the model elements.
 */
public interface IModelExportFilter<T> {

  boolean isMetaClassFiltered(T theMetaClass);

  boolean isMetaAttributeFiltered(String theAttributeName, T theMetaClassAttribute);

  boolean isMetaReferenceFiltered(String theReferenceName, T theMetaClassReference);
}
