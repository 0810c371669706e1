package aquintos.core.mm.container;

/**
 * Stand-in for the host's marker of a visitor that is also told about relation changes of proxy
 * objects.
 */
public interface MDFProxyRelationChangeListeningModelChangeVisitor
    extends IModelChangeVisitor<Object> {
}
