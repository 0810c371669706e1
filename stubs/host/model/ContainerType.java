package host.model;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Part of the stand-in host's in-memory repository: a container type, the reusable content of
 * which every {@link ContainerInstance} is one reuse. Its UUID is the version ID of its roots
 * (root flag, object UUID, revision, branch; no context and no local reuse sequence). The content
 * (root, contained objects) is that of its first instance; it has no parent and no children.
 */
public final class ContainerType implements MContainerType<MDFObject> {

  private final OutermostPackage _package;

  private String _uuid;

  private final List<MContainerInstance<MDFObject>> _instances = new ArrayList<>();

  ContainerType(OutermostPackage outermostPackage, String uuid) {
    _package = outermostPackage;
    _uuid = uuid;
  }

  private ComposedUUID composed() {
    return ComposedUUIDParser.parseComposedUUID(_uuid);
  }

  private MContainerInstance<MDFObject> first() {
    return _instances.isEmpty() ? null : _instances.get(0);
  }

  @Override
  public String getUUID() {
    return _uuid;
  }

  @Override
  public void setUUID(String uuid) {
    _uuid = uuid;
  }

  @Override
  public MDFObject mdfGetRoot() {
    return first() == null ? null : first().mdfGetRoot();
  }

  @Override
  public MContainerType<MDFObject> mdfGetContainerType() {
    return this;
  }

  @Override
  public MContainer<?> mdfGetParentContainer() {
    return null;
  }

  @Override
  public Collection<MContainer<?>> mdfGetChildContainer() {
    return Collections.emptyList();
  }

  @Override
  public int mdfGetLocalReuseSequence() {
    return ComposedUUID.NO_LOCAL_REUSE_SEQUENCE;
  }

  @Override
  public Collection<MDFObject> mdfGetContained() {
    return first() == null ? Collections.emptyList() : first().mdfGetContained();
  }

  @Override
  public MDFObject mdfGetElementByTypeUUID(String typeUUID) {
    return first() == null ? null : first().mdfGetElementByTypeUUID(typeUUID);
  }

  @Override
  public Collection<MContainerInstance<MDFObject>> mdfGetInstances() {
    return Collections.unmodifiableList(_instances);
  }

  @Override
  public int mdfGetInstancesSize() {
    return _instances.size();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void mdfAddInstance(MContainerInstance<?> instance) {
    if (!_instances.contains(instance)) {
      _instances.add((MContainerInstance<MDFObject>) instance);
    }
  }

  @Override
  public void mdfRemoveInstance(MContainerInstance<?> instance) {
    _instances.remove(instance);
  }

  @Override
  public String mdfGetObjectUUID() {
    return composed().getObjectUUID();
  }

  @Override
  public String mdfGetRevision() {
    return composed().getRevision();
  }

  @Override
  public void mdfSetRevision(String revision) {
    ComposedUUID uuid = composed();
    uuid.setRevision(revision);
    _uuid = uuid.toString();
  }

  @Override
  public String mdfGetBranch() {
    return composed().getBranchUUID();
  }

  @Override
  public void mdfSetBranch(String branchUUID) {
    ComposedUUID uuid = composed();
    uuid.setBranchUUID(branchUUID);
    _uuid = uuid.toString();
  }

  @Override
  public void mdfUpdateUUIDForContainerType(String newUUID, boolean isRoot, boolean updateType) {
    mdfUpdateUUIDForContainerType(newUUID, isRoot, updateType, null);
  }

  /**
   * Takes the version parts of the new UUID as this type's UUID; the roots of the instances take
   * them on, the other contained objects the revision and branch (if the type is updated) and
   * their object UUID through the mapping (if one is given).
   */
  @Override
  public void mdfUpdateUUIDForContainerType(String newUUID, boolean isRoot, boolean updateType,
      Function<String, String> objectUUIDMapping) {
    ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(newUUID);
    _uuid = ComposedUUIDParser.composeUUID(null, isRoot, uuid.getObjectUUID(), uuid.getRevision(),
        uuid.getBranchUUID(), ComposedUUID.NO_LOCAL_REUSE_SEQUENCE);
    for (MContainerInstance<MDFObject> instance : new ArrayList<>(_instances)) {
      for (MDFObject object : instance.mdfGetContained()) {
        ModelObject.of(object).updateUUIDForContainer(updateType, objectUUIDMapping);
      }
    }
  }

  @Override
  public ContainerType clone() {
    return new ContainerType(_package, _uuid);
  }

  @Override
  public String toString() {
    return "ContainerType[" + _uuid + ", " + _instances.size() + " instances]";
  }
}
