package ru.novosoft.mdf.ext.event;

import aquintos.mdf.AbstractMDFObjectProxy;

import ru.novosoft.mdf.ext.MDFFeatured;

/**
 * Stand-in for the host's refused access through an object proxy (an object not loaded or not
 * readable).
 */
public interface MDFRefusedObjectProxyAccessAction {

  /** The proxy that was accessed. */
  AbstractMDFObjectProxy getSource();

  /** The object whose feature led to the proxy. */
  MDFFeatured getAccessingObject();
}
