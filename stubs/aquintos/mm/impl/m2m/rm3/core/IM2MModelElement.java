package aquintos.mm.impl.m2m.rm3.core;

/**
 * Stand-in for the host's type IM2MModelElement.
 */
public interface IM2MModelElement {
}
