package host.model;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.uuid.ComposedUUIDParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Part of the stand-in host's in-memory repository: one container instance, i.e. one reuse of a
 * {@link ContainerType} in a context. Its UUID is the context UUID of the objects it contains; its
 * root is the reuse's root object (the top container of a package, whose UUID is null, has the
 * package's root); it lies in a parent container and has the nested containers as children; its
 * local reuse sequence tells reuses of one type in one parent apart. The contained objects are the
 * package's objects that name this container as theirs.
 */
public final class ContainerInstance implements MContainerInstance<MDFObject> {

  private final OutermostPackage _package;

  private ContainerType _type;

  private String _uuid;

  private MDFObject _root;

  private int _localReuseSequence;

  private ContainerInstance _parent;

  private final List<MContainer<?>> _children = new ArrayList<>();

  ContainerInstance(OutermostPackage outermostPackage, ContainerType type, String uuid, int localReuseSequence,
      ContainerInstance parent) {
    _package = outermostPackage;
    _type = type;
    _uuid = uuid;
    _localReuseSequence = localReuseSequence;
    setParent(parent);
    type.mdfAddInstance(this);
  }

  void setRoot(MDFObject root) {
    _root = root;
  }

  void setLocalReuseSequence(int localReuseSequence) {
    _localReuseSequence = localReuseSequence;
  }

  /** Makes this instance one of the other type (its root took another version); an emptied type leaves the package. */
  void setType(ContainerType type) {
    if (type == _type) {
      return;
    }
    _type.mdfRemoveInstance(this);
    if (_type.mdfGetInstancesSize() == 0) {
      _package.removeReusableContainer(_type);
    }
    _type = type;
    type.mdfAddInstance(this);
  }

  /** Moves this container under the given parent container. */
  void setParent(ContainerInstance parent) {
    if (_parent != null) {
      _parent._children.remove(this);
    }
    _parent = parent;
    if (parent != null && !parent._children.contains(this)) {
      parent._children.add(this);
    }
  }

  /** Takes this container out of its type, its parent and the package (its root was removed). */
  void dispose() {
    setParent(null);
    _type.mdfRemoveInstance(this);
    _package.removeReusedContainer(this);
    if (_type.mdfGetInstancesSize() == 0) {
      _package.removeReusableContainer(_type);
    }
  }

  @Override
  public String getUUID() {
    return _uuid;
  }

  /** Sets the UUID only; the contained objects take it on with mdfUpdateUUIDForContainer. */
  @Override
  public void setUUID(String uuid) {
    _uuid = uuid;
  }

  /** The root object; for a package's top container the package's root. */
  @Override
  public MDFObject mdfGetRoot() {
    return _root != null || _parent != null ? _root : _package.getRoot();
  }

  @Override
  public MContainerType<MDFObject> mdfGetContainerType() {
    return _type;
  }

  @Override
  public MContainer<?> mdfGetParentContainer() {
    return _parent;
  }

  @Override
  public Collection<MContainer<?>> mdfGetChildContainer() {
    return _children;
  }

  @Override
  public int mdfGetLocalReuseSequence() {
    return _localReuseSequence;
  }

  @Override
  public Collection<MDFObject> mdfGetContained() {
    return _package.objects().stream().filter(o -> o.mdfGetMDFContainer() == this).map(ModelObject::self)
        .collect(Collectors.toList());
  }

  /** The contained object whose UUID has the given object UUID, or null. */
  @Override
  public MDFObject mdfGetElementByTypeUUID(String typeUUID) {
    for (MDFObject object : mdfGetContained()) {
      if (object.getUUID() != null
          && Objects.equals(typeUUID, ComposedUUIDParser.extractObjectUUID(object.getUUID()))) {
        return object;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "ContainerInstance[" + _uuid + ", " + _type.getUUID() + ", lrs " + _localReuseSequence + "]";
  }
}
