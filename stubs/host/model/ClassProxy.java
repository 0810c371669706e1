package host.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Part of the stand-in host's in-memory repository: the class proxy of one metaclass in one
 * outermost package. The object handed out ({@link #self()}) is a dynamic proxy implementing the
 * metaclass's MDFClass sub-interface (or MDFClass): it lists the instances, describes their
 * features and tags, keeps the listeners to all instances, and a {@code createX()} method of the
 * sub-interface creates an instance.
 */
public final class ClassProxy extends ProxyHandler implements MDFClass<MDFObject> {

  private final OutermostPackage _package;

  private final MetaClass _metaClass;

  private final MDFClass<?> _self;

  private final List<MDFFeatureListener> _listeners = new CopyOnWriteArrayList<>();

  ClassProxy(OutermostPackage outermostPackage, MetaClass metaClass) {
    _package = outermostPackage;
    _metaClass = metaClass;
    Class<?> classInterface = metaClass.getClassInterface() != null ? metaClass.getClassInterface() : MDFClass.class;
    _self = (MDFClass<?>) newProxy(new Class<?>[] { classInterface });
  }

  /** The class proxy handed out. */
  public MDFClass<?> self() {
    return _self;
  }

  List<MDFFeatureListener> getListeners() {
    return _listeners;
  }

  /** A {@code createX()} method of the sub-interface creates an instance. */
  @Override
  protected Object fallback(Method method, Object[] args) {
    if (args.length == 0 && method.getName().startsWith("create")) {
      return _package.newObject(_metaClass, null, null).self();
    }
    throw new UnsupportedOperationException("The in-memory repository does not offer " + method);
  }

  @Override
  public String toString() {
    return "ClassProxy[" + _metaClass.getName() + "]";
  }

  private MDFFeatureInfo feature(String name) {
    MDFFeatureInfo feature = _metaClass.getFeature(name);
    if (feature == null) {
      throw new IllegalArgumentException("Metaclass " + _metaClass.getName() + " has no feature " + name);
    }
    return feature;
  }

  @Override
  public Collection<MDFObject> refAllOfType() {
    return _package.instances(_metaClass, false);
  }

  @Override
  public Collection<MDFObject> refAllOfClass() {
    return _package.instances(_metaClass, true);
  }

  @Override
  public Collection<MDFObject> refAllLoadedOfType() {
    return refAllOfType();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<MDFObject> mdfGetInstanceInterfaceClass() {
    return (Class<MDFObject>) (_metaClass.getInstanceInterface() != null ? _metaClass.getInstanceInterface()
        : MDFObject.class);
  }

  @Override
  public String mdfGetMofName() {
    return _metaClass.getName();
  }

  @Override
  public String mdfGetQualifiedMofName() {
    return _metaClass.getQualifiedName();
  }

  @Override
  public Set<MDFTag> mdfGetTags() {
    return _metaClass.getMDFTags();
  }

  @Override
  public MDFAttributeInfo[] mdfGetAttributeInfos() {
    return _metaClass.getAllAttributeInfos().toArray(new MDFAttributeInfo[0]);
  }

  @Override
  public MDFAttributeInfo mdfGetAttributeInfo(String attributeName) {
    MDFFeatureInfo feature = feature(attributeName);
    if (!(feature instanceof MDFAttributeInfo)) {
      throw new IllegalArgumentException(attributeName + " is no attribute of " + _metaClass.getName());
    }
    return (MDFAttributeInfo) feature;
  }

  @Override
  public MDFRelationInfo[] mdfGetRelationInfos() {
    return _metaClass.getAllReferences().toArray(new MDFRelationInfo[0]);
  }

  @Override
  public MDFRelationInfo mdfGetRelationInfo(String relationName) {
    MDFFeatureInfo feature = feature(relationName);
    if (!(feature instanceof MDFRelationInfo)) {
      throw new IllegalArgumentException(relationName + " is no relation of " + _metaClass.getName());
    }
    return (MDFRelationInfo) feature;
  }

  @Override
  public MDFFeatureInfo mdfGetFeatureInfo(String featureName) {
    return feature(featureName);
  }

  @Override
  public MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists(String featureName) {
    return _metaClass.getFeature(featureName);
  }

  @Override
  public MDFAttributeInfo mdfGetNameAttribute() {
    return _metaClass.getNameAttribute();
  }

  @Override
  public MDFAttributeInfo mdfGetContextNameAttribute() {
    return null;
  }

  @Override
  public boolean isPropagateChangeToParent() {
    return false;
  }

  @Override
  public boolean hasWriteAccessIfNothingLocked(String attributeName) {
    return true;
  }

  @Override
  public boolean mdfIsTriggeredLazyLoading() {
    return _metaClass.hasTag(MDFTag.TRIGGERED_LAZY_LOADING);
  }

  @Override
  public boolean mdfProhibitsFiles() {
    return false;
  }

  @Override
  public void addMDFFeatureListener(MDFFeatureListener listener) {
    _listeners.add(listener);
  }

  @Override
  public void removeMDFFeatureListener(MDFFeatureListener listener) {
    _listeners.remove(listener);
  }

  /** The Java type of the instances' feature (a list for a multi-valued one). */
  @Override
  public Class<?> mdfGetFeatureType(String featureName) {
    MDFFeatureInfo feature = feature(featureName);
    boolean multiple = feature instanceof MetaReference && ((MetaReference) feature).isToTargetMultiple();
    return multiple ? List.class : feature.getFeatureType();
  }

  /** A class proxy has no feature values of its own. */
  @Override
  public Object mdfGetValue(String featureName) {
    throw new IllegalArgumentException("A class proxy has no value " + featureName);
  }

  @Override
  public void mdfSetValue(String featureName, Object value) {
    throw new IllegalArgumentException("A class proxy has no value " + featureName);
  }

  @Override
  public MDFOutermostPackage mdfGetOutermostPackage() {
    return _package;
  }

  @Override
  public MDFPackage refImmediatePackage() {
    return _package;
  }

  @Override
  public String refNLSName() {
    return _metaClass.getName();
  }

  @Override
  public MetaClass refMetaObject() {
    return _metaClass;
  }
}
