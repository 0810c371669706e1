package aquintos.core.mm.container;

import java.util.Collection;
import java.util.function.Function;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's container type: the reusable, versioned content (with revision and
 * branch) that its container instances reuse.
 */
public interface MContainerType<T extends MDFObject> extends MContainer<T> {

  Collection<MContainerInstance<T>> mdfGetInstances();

  int mdfGetInstancesSize();

  void mdfAddInstance(MContainerInstance<?> instance);

  void mdfRemoveInstance(MContainerInstance<?> instance);

  /** @return the object UUID part of this type's UUID */
  String mdfGetObjectUUID();

  String mdfGetRevision();

  void mdfSetRevision(String revision);

  /** @return the branch UUID */
  String mdfGetBranch();

  void mdfSetBranch(String branchUUID);

  /**
   * Gives this type a new UUID and updates the UUIDs of the objects it contains.
   *
   * @param updateType whether the type of the contained objects is updated as well
   */
  void mdfUpdateUUIDForContainerType(String newUUID, boolean isRoot, boolean updateType);

  /**
   * As {@link #mdfUpdateUUIDForContainerType(String, boolean, boolean)}, with the object UUIDs of
   * the contained objects replaced through the given mapping from old to new object UUID.
   */
  void mdfUpdateUUIDForContainerType(String newUUID, boolean isRoot, boolean updateType,
      Function<String, String> objectUUIDMapping);

  /** @return a copy of this type without instances */
  MContainerType<T> clone();
}
