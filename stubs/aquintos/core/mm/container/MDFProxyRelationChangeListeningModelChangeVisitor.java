package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFProxyRelationChangeListeningModelChangeVisitor.
 */
public interface MDFProxyRelationChangeListeningModelChangeVisitor {
}
