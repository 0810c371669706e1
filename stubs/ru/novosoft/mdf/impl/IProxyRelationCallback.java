package ru.novosoft.mdf.impl;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's callback a clone asks about relations to proxies (targets out of scope
 * or without read access); throwing aborts the clone.
 */
public interface IProxyRelationCallback {

  void handleProxyRelations(ProxiesRelations proxyRelations, MDFOutermostPackage destinationOutermostPackage);
}
