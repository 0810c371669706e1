package aquintos.core.mm.container;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's model container: a unit of model objects with one root, either a
 * container type (the versioned, reusable content) or one of its instances (a reuse of it in a
 * context). Containers nest: a container has a parent container and child containers.
 */
public interface MContainer<T extends MDFObject> {

  String getUUID();

  void setUUID(String uuid);

  T mdfGetRoot();

  MContainerType<T> mdfGetContainerType();

  /** @return the container this one lies in, null at the top */
  MContainer<?> mdfGetParentContainer();

  Collection<MContainer<?>> mdfGetChildContainer();

  /** @return the local reuse sequence that tells reuses of one type in one parent apart */
  int mdfGetLocalReuseSequence();

  Collection<MDFObject> mdfGetContained();

  /** @return the element of this container whose object UUID (type UUID) is given, or null */
  MDFObject mdfGetElementByTypeUUID(String typeUUID);
}
