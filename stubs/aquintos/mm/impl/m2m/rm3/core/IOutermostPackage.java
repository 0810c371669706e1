package aquintos.mm.impl.m2m.rm3.core;

/**
 * Stand-in for the host's type IOutermostPackage.
 */
public interface IOutermostPackage<T> {
}
