package ru.novosoft.mdf.impl;

import aquintos.mdf.MDFProxyCollection;
import aquintos.utilities.collections.IMultiValueMap;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's collection of the relations from cloned artifacts to proxies.
 */
public interface ProxiesRelations {

  /** All proxies found. */
  MDFProxyCollection getAllProxies();

  /** The artifacts that have relations to proxies. */
  Set<MDFObject> artifacts();

  /** The proxy relations of the given artifact: role name to targets. */
  IMultiValueMap<String, Object> getProxyRelationsForArtifacts(MDFObject artifact);
}
