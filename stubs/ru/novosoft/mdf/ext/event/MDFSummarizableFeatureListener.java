package ru.novosoft.mdf.ext.event;

import java.util.List;

/**
 * Stand-in for the host's feature listener that can take the events of one operation as a list,
 * or only their count when there are too many.
 */
public interface MDFSummarizableFeatureListener extends MDFFeatureListener {

  /** Up to this many events are delivered singly; more are summarized. */
  int getMaximumAllowedSingleEvents();

  boolean supportsProcessingEventLists();

  /** The events of one operation, if {@link #supportsProcessingEventLists()}. */
  void eventsOccured(List<MDFFeatureEvent> events);

  /** Only the number of events of one operation. */
  void summarizedEventsOccured(int count);
}
