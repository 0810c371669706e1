package ru.novosoft.mdf.ext;

import ru.novosoft.mdf.ext.event.MDFContextMappingEvent;

/**
 * Stand-in for the host's listener to added or removed context UUID replacements.
 */
public interface IMDFContextMappingChangedListener {

  void contextMappingChanged(MDFContextMappingEvent e);
}
