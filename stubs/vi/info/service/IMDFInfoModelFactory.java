package vi.info.service;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;

/**
 * Stand-in for the host's factory of the information view model: builds informations, their
 * entries, detail pages, columns, rows and cells.
 */
public interface IMDFInfoModelFactory {

  IInformation createInformation(String title, LogLevel level);

  /** Like {@link #createInformation(String, LogLevel)}, with the current date in the title. */
  IInformation createInformationWithDate(String title, LogLevel level);

  IInformationEntry createAndAddInformationEntry(IInformationEntry parent, String text);

  IInformationEntry createAndAddInformationEntry(IInformationEntry parent, String text, LogLevel level);

  /** Adds a detail page to the entry; the flag says whether the page is shown as a table. */
  IDetailPage createAndAddDetailPage(IInformationEntry entry, boolean table);

  /** Adds a detail page with one column listing the given objects, one per row. */
  void createSimpleRefObjectDetailPage(IInformation information,
      Collection<? extends RefObject> objects, String columnTitle);

  IColumn createAndAddColumn(IDetailPage detailPage, String title, int width);

  IDetailEntry createAndAddDetailEntry(IDetailPage detailPage);

  /** Adds a sub row below the given row. */
  IDetailEntry createAndAddDetailEntry(IDetailEntry parentEntry);

  /** Adds a cell referring to the given object (null for an empty cell). */
  void createAndAddRefObjectReferenceCell(RefObject object, IDetailEntry entry, IColumn column);

  /** Adds a cell with the given text (null for an empty cell). */
  void createAndAddTextDetailCell(String text, IDetailEntry entry, IColumn column);
}
