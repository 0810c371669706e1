package aquintos.core.mm.container;

/**
 * Stand-in for the host's type AbstractMDFModelChange.
 */
public interface AbstractMDFModelChange<T> {
}
