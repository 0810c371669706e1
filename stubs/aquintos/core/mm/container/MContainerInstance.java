package aquintos.core.mm.container;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's container instance: one reuse of a container type in a context; its
 * UUID is the context UUID of the objects it contains.
 */
public interface MContainerInstance<T extends MDFObject> extends MContainer<T> {
}
