package aquintos.mm.impl.m2m.rm3.core;

/**
 * Stand-in for the host's model element as model-to-model transformations see it.
 */
public interface IM2MModelElement {

  String getUUID();
}
