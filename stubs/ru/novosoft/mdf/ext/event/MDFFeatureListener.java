package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's listener to changes of model objects: feature changes, creations and
 * removals.
 */
public interface MDFFeatureListener {

  void propertyChanged(MDFFeatureEvent e);

  void removed(MDFFeatureEvent e);

  void created(MDFFeatureEvent e);
}
