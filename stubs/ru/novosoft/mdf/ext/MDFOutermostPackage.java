package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's outermost package: the model repository of one model.
 */
public interface MDFOutermostPackage {

  String getMetaModelName();
}
