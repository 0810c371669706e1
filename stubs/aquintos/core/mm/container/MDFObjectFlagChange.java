package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFObjectFlagChange.
 */
public interface MDFObjectFlagChange<T> {
}
