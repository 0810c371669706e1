package vi.info.service;

import vi.info.model.IInformationEntry;

/**
 * Stand-in for the host's service that prints objects of some kind (e.g. check results) into an
 * information entry of the information view.
 */
public interface IInformationViewPrinter {

  /** Whether this printer can print the given object. */
  boolean canPrintToInformationView(Object objectToPrint);

  /** Adds the content for the given object below the given entry. */
  void printToInformationView(Object objectToPrint, IInformationEntry information);
}
