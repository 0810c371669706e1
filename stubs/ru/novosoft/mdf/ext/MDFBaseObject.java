package ru.novosoft.mdf.ext;

import javax.jmi.reflect.RefBaseObject;

/**
 * Stand-in for the host's base of everything a model repository hands out: model objects and
 * metaclass proxies. Each knows its repository, its metaobject and its package.
 */
public interface MDFBaseObject extends RefBaseObject {

  /** The model repository this object belongs to. */
  MDFOutermostPackage mdfGetOutermostPackage();

  /** The package immediately containing this object. */
  MDFPackage refImmediatePackage();

  /** The national-language (display) name of this object's type. */
  String refNLSName();
}
