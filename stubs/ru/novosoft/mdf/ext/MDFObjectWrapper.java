package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's wrapper of a model object: identifies the object by UUID and XMI-ID, so
 * it can stand for the object in maps and survive the object's replacement.
 */
public interface MDFObjectWrapper {

  /** The wrapped object. */
  MDFObject getArtifact();

  String getUuid();

  String getXmiid();
}
