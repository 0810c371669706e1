package host.model;

import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;
import aquintos.mdf.mmregistry.ISubModelContextKnowledge;
import aquintos.mmregistry.IMetamodelIdentifier;
import aquintos.mmregistry.IMetamodelMetadata;
import aquintos.mmregistry.MetamodelIdentifier;
import aquintos.mmregistry.MetamodelMetadataServiceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.jmi.model.MofPackage;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Part of the stand-in host's in-memory repository: a metamodel defined in code, the one MOF
 * package holding its metaclasses, associations and enumerations, with its identifier (id and
 * version), namespace URI and metadata. Tests build one with {@link #addClass}, {@link #association}
 * and {@link #composition}, then {@link #register()} it so that the bridge factory can create
 * outermost packages of it by its identifier.
 */
public final class MetaModel extends MetaElement implements MofPackage, IMDFMetamodelMetadata {

  private static final Map<String, MetaModel> REGISTRY = new ConcurrentHashMap<>();

  private final MetamodelIdentifier _identifier;

  private final String _nsURI;

  private final Map<String, MetaClass> _classes = new LinkedHashMap<>();

  private final List<MetaElement.MetaAssociation> _associations = new ArrayList<>();

  private final Map<Class<?>, MetaElement.Enumeration> _enumerations = new LinkedHashMap<>();

  private ISubModelContextKnowledge _subModelContextKnowledge = new NoSubModels();

  private ServiceRegistration<?> _serviceRegistration;

  private Consumer<MDFObject> _stoTypeUpdate;

  private boolean _reuseContainers;

  /**
   * @param id the metamodel id (also its name)
   * @param version the metamodel version
   * @param nsURI the namespace URI, or null for a metamodel without namespace support
   */
  public MetaModel(String id, String version, String nsURI) {
    super(id, null);
    _identifier = new MetamodelIdentifier(id, version);
    _nsURI = nsURI;
  }

  /**
   * Gives every package of this metamodel reuse containers from its creation on (temporary ones
   * from the bridge factory too), as a repository with container support has them.
   */
  public MetaModel reuseContainers() {
    _reuseContainers = true;
    return this;
  }

  boolean hasReuseContainers() {
    return _reuseContainers;
  }

  /** Makes the metamodel known under its identifier's id (to the bridge factory). */
  public MetaModel register() {
    REGISTRY.put(_identifier.getId(), this);
    return this;
  }

  /**
   * Registers this metamodel's metadata as an OSGi service (with the metamodel id and version as
   * properties, as the host does) once the bundle runs; called when a package of it is created.
   */
  synchronized void registerService() {
    Bundle bundle = FrameworkUtil.getBundle(MetaModel.class);
    BundleContext context = bundle == null ? null : bundle.getBundleContext();
    if (_serviceRegistration == null && context != null) {
      Dictionary<String, Object> properties = new Hashtable<>();
      properties.put(MetamodelMetadataServiceHelper.METAMODEL_ID, _identifier.getId());
      properties.put(MetamodelMetadataServiceHelper.METAMODEL_VERSION, _identifier.getVersion());
      _serviceRegistration = context.registerService(IMetamodelMetadata.class, this, properties);
    }
  }

  /** The registered metamodel with the identifier's id, or null. */
  public static MetaModel forIdentifier(IMetamodelIdentifier identifier) {
    return identifier == null ? null : REGISTRY.get(identifier.getId());
  }

  // ---- builder

  /** Adds a metaclass; the interfaces may be null. */
  public MetaClass addClass(String name, Class<? extends MDFObject> instanceInterface,
      Class<? extends MDFClass<?>> classInterface, MetaClass... supertypes) {
    return put(new MetaClass(this, name, instanceInterface, classInterface, supertypes));
  }

  /** Adds a metaclass whose instances are managed files (a MofFile). */
  public MetaClass addFileClass(String name, Class<? extends MDFObject> instanceInterface,
      Class<? extends MDFClass<?>> classInterface, MetaClass... supertypes) {
    return put(new MetaClass.FileClass(this, name, instanceInterface, classInterface, supertypes));
  }

  private MetaClass put(MetaClass metaClass) {
    if (_classes.putIfAbsent(metaClass.getName(), metaClass) != null) {
      throw new IllegalArgumentException("Metaclass " + metaClass.getName() + " exists already");
    }
    changed();
    return metaClass;
  }

  /**
   * Adds an association: {@code source.role} reaches up to {@code upper} (-1: unbounded) targets and
   * {@code target.oppositeRole} up to {@code oppositeUpper} sources.
   *
   * @return the reference {@code source.role} (its opposite is {@code target.oppositeRole})
   */
  public MetaReference association(MetaClass source, String role, int upper, MetaClass target, String oppositeRole,
      int oppositeUpper) {
    return associate(source, role, upper, false, target, oppositeRole, oppositeUpper, false);
  }

  /**
   * Adds a composition: {@code parent.childrenRole} holds any number of children, {@code
   * child.parentRole} is the child's single parent.
   *
   * @return the reference {@code parent.childrenRole}
   */
  public MetaReference composition(MetaClass parent, String childrenRole, MetaClass child, String parentRole) {
    return associate(parent, childrenRole, -1, false, child, parentRole, 1, true);
  }

  private MetaReference associate(MetaClass source, String role, int upper, boolean roleEndComposite,
      MetaClass target, String oppositeRole, int oppositeUpper, boolean oppositeEndComposite) {
    MetaElement.MetaAssociation association =
        new MetaElement.MetaAssociation(source.getName() + "_" + role, this);
    MetaElement.End roleEnd = new MetaElement.End(role, association, target,
        new MetaElement.Multiplicity(0, upper, false), roleEndComposite);
    MetaElement.End oppositeEnd = new MetaElement.End(oppositeRole, association, source,
        new MetaElement.Multiplicity(0, oppositeUpper, false), oppositeEndComposite);
    MetaReference reference = new MetaReference(source, roleEnd);
    MetaReference opposite = new MetaReference(target, oppositeEnd);
    reference.setOpposite(opposite);
    opposite.setOpposite(reference);
    source.addReference(reference);
    target.addReference(opposite);
    _associations.add(association);
    return reference;
  }

  /** Gives the end of the reference the lower bound and the ordering. */
  public MetaModel multiplicity(MetaReference reference, int lower, boolean ordered) {
    MetaElement.End end = reference.getReferencedEnd();
    end.setMultiplicity(new MetaElement.Multiplicity(lower, end.getMultiplicity().getUpper(), ordered));
    return this;
  }

  /** The enumeration type of the enum class (created on first use). */
  public MetaElement.Enumeration enumeration(Class<? extends Enum<?>> enumClass) {
    return _enumerations.computeIfAbsent(enumClass,
        c -> new MetaElement.Enumeration(enumClass.getSimpleName(), this, enumClass));
  }

  public void setSubModelContextKnowledge(ISubModelContextKnowledge subModelContextKnowledge) {
    _subModelContextKnowledge = subModelContextKnowledge;
  }

  /** Drops the computed features of all classes after the metamodel changed. */
  void changed() {
    _classes.values().forEach(MetaClass::clearCache);
  }

  // ---- lookups

  public MetamodelIdentifier getIdentifier() {
    return _identifier;
  }

  public Collection<MetaClass> getClasses() {
    return Collections.unmodifiableCollection(_classes.values());
  }

  public List<MetaElement.MetaAssociation> getAssociations() {
    return Collections.unmodifiableList(_associations);
  }

  public Collection<MetaElement.Enumeration> getEnumerations() {
    return Collections.unmodifiableCollection(_enumerations.values());
  }

  /** The metaclass with the local or qualified name ("id.Name"), or null. */
  public MetaClass getClass(String name) {
    if (name == null) {
      return null;
    }
    MetaClass metaClass = _classes.get(name);
    if (metaClass == null && name.startsWith(getName() + ".")) {
      metaClass = _classes.get(name.substring(getName().length() + 1));
    }
    return metaClass;
  }

  /** The metaclass whose instance interface or class-proxy interface is the given one, or null. */
  public MetaClass getClass(Class<?> anInterface) {
    for (MetaClass metaClass : _classes.values()) {
      if (metaClass.getInstanceInterface() == anInterface || metaClass.getClassInterface() == anInterface) {
        return metaClass;
      }
    }
    return null;
  }

  /** The common Java package of the instance interfaces, or null. */
  public String getJavaPackagePrefix() {
    for (MetaClass metaClass : _classes.values()) {
      if (metaClass.getInstanceInterface() != null) {
        return metaClass.getInstanceInterface().getPackageName();
      }
    }
    return null;
  }

  // ---- MOF view

  @Override
  public String getNsURI() {
    return _nsURI;
  }

  @Override
  public List<MetaElement> getContents() {
    List<MetaElement> contents = new ArrayList<>(_classes.values());
    contents.addAll(_associations);
    contents.addAll(_enumerations.values());
    return contents;
  }

  @Override
  public Collection<?> getImporter() {
    return Collections.emptyList();
  }

  // ---- metadata

  @Override
  public ISubModelContextKnowledge getSubModelContextKnowledge() {
    return _subModelContextKnowledge;
  }

  /**
   * The default sub-model knowledge: the metamodel defines no sub-model contexts (no object is a
   * sub-model root, none is in a common area, there are no upstreams); instances are collected
   * from the subtree of the given root.
   */
  private static final class NoSubModels implements ISubModelContextKnowledge {

    @Override
    public MDFObject getSubModelContextRoot(MDFObject mdfObject) {
      return null;
    }

    @Override
    public boolean isSubModelContextRoot(MDFObject mdfObject) {
      return false;
    }

    @Override
    public boolean isInCommonModelArea(MDFObject mdfObject) {
      return false;
    }

    @Override
    public Collection<MDFObject> collectUpstreams(MDFObject contextRoot, int depth) {
      return Collections.emptyList();
    }

    @Override
    public <T extends MDFObject> Iterable<T> collectAllOfType(Class<T> type, MDFObject root, boolean useUpstream,
        boolean preferLocal, Predicate<? super T> filter) {
      return collect(type, root, filter, false);
    }

    @Override
    public <T extends MDFObject> Iterable<T> collectAllOfClass(Class<T> type, MDFObject root, boolean useUpstream,
        boolean preferLocal, Predicate<? super T> filter) {
      return collect(type, root, filter, true);
    }

    private static <T extends MDFObject> List<T> collect(Class<T> type, MDFObject root, Predicate<? super T> filter,
        boolean exact) {
      List<T> result = new ArrayList<>();
      if (root != null) {
        root.subtree().filter(type::isInstance).map(type::cast)
            .filter(o -> !exact || o.mdfGetInterfaceClass() == type)
            .filter(o -> filter == null || filter.test(o)).forEach(result::add);
      }
      return result;
    }
  }

  /** No type-of container provider here. */
  @Override
  public IDeltaModelReplaceTransformationTypeOfContainerProvider getReplaceTypeOfContainerProvider() {
    return null;
  }

  @Override
  public Collection<String> getMandatoryMetaClasses() {
    return Collections.emptyList();
  }

  @Override
  public boolean isLowerBoundCheckWhiteListed(MDFRelationInfo relationInfo) {
    return false;
  }

  /** The first composite (children) role of the parent type that takes the child type. */
  @Override
  public Optional<MDFRelationInfo> getDefaultCompositeParentRole(MDFOutermostPackage outermostPackage,
      Class<? extends MDFObject> parentType, Class<? extends MDFObject> childType) {
    MetaClass parent = getClass(parentType);
    MetaClass child = getClass(childType);
    if (parent == null || child == null) {
      return Optional.empty();
    }
    return parent.getAllReferences().stream().filter(r -> r.isChildren() && child.isSubtypeOf(r.getType()))
        .map(r -> (MDFRelationInfo) r).findFirst();
  }

  /**
   * Runs the metamodel's structured type-of update for the base type (see
   * {@link #setSTOTypeUpdate}); without one there is nothing to update.
   */
  @Override
  public void executeSTOTypeUpdate(MDFObject baseType) {
    if (_stoTypeUpdate != null) {
      _stoTypeUpdate.accept(baseType);
    }
  }

  /** Sets the metamodel's structured type-of update (it brings the instances of a type in line). */
  public void setSTOTypeUpdate(Consumer<MDFObject> stoTypeUpdate) {
    _stoTypeUpdate = stoTypeUpdate;
  }

  @Override
  public String getTransitionalSupportVersion() {
    return null;
  }
}
