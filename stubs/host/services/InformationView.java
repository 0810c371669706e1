package host.services;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFProxyCollection;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmi.reflect.RefObject;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.IMDFInfoService;

/**
 * Stand-in for the tool's information view, registered through Declarative Services as the tool
 * registers its information view services: the factory builds information trees in memory
 * (informations, entries, detail pages with columns, rows and cells), and the service keeps the
 * posted informations in the order they were posted, as the view shows them.
 */
@Component(service = { IMDFInfoModelFactory.class, IMDFInfoService.class })
public class InformationView implements IMDFInfoModelFactory, IMDFInfoService {

  private final List<Information> _posted = new CopyOnWriteArrayList<>();

  /** The posted informations, oldest first. */
  public List<Information> getPosted() {
    return Collections.unmodifiableList(_posted);
  }

  // ---- the information tree

  /** An entry: a text with a level, sub entries and detail pages. */
  public static class Entry implements IInformationEntry {

    private final String _text;

    private final LogLevel _level;

    private final List<Entry> _entries = new CopyOnWriteArrayList<>();

    private final List<DetailPage> _pages = new CopyOnWriteArrayList<>();

    Entry(String text, LogLevel level) {
      _text = text;
      _level = level;
    }

    public String getText() {
      return _text;
    }

    public List<Entry> getEntries() {
      return Collections.unmodifiableList(_entries);
    }

    public List<DetailPage> getDetailPages() {
      return Collections.unmodifiableList(_pages);
    }

    @Override
    public String toString() {
      return _level + " " + _text + _entries + _pages;
    }
  }

  /** The top entry of an information tree. */
  public static final class Information extends Entry implements IInformation {

    Information(String title, LogLevel level) {
      super(title, level);
    }
  }

  /** A detail page: columns and rows. */
  public static final class DetailPage implements IDetailPage {

    private final List<Column> _columns = new CopyOnWriteArrayList<>();

    private final List<Row> _rows = new CopyOnWriteArrayList<>();

    public List<Column> getColumns() {
      return Collections.unmodifiableList(_columns);
    }

    public List<Row> getRows() {
      return Collections.unmodifiableList(_rows);
    }

    /** The column with the title, or null. */
    public Column getColumn(String title) {
      return _columns.stream().filter(c -> c.getTitle().equals(title)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
      return "page" + _columns + _rows;
    }
  }

  /** A column of a detail page. */
  public static final class Column implements IColumn {

    private final String _title;

    Column(String title) {
      _title = title;
    }

    public String getTitle() {
      return _title;
    }

    @Override
    public String toString() {
      return _title;
    }
  }

  /** A row of a detail page: its cells and sub rows. */
  public static final class Row implements IDetailEntry {

    private final List<Cell> _cells = new CopyOnWriteArrayList<>();

    private final List<Row> _rows = new CopyOnWriteArrayList<>();

    public List<Cell> getCells() {
      return Collections.unmodifiableList(_cells);
    }

    /** The values of the row's cells in the column (objects or texts), in the order added. */
    public List<Object> getValues(IColumn column) {
      List<Object> values = new ArrayList<>();
      for (Cell cell : _cells) {
        if (cell.getColumn() == column) {
          values.add(cell.getValue());
        }
      }
      return values;
    }

    @Override
    public String toString() {
      return _cells + (_rows.isEmpty() ? "" : _rows.toString());
    }
  }

  /** A cell: an object reference or a text (null for an empty cell) in a column. */
  public static final class Cell {

    private final Column _column;

    private final Object _value;

    Cell(Column column, Object value) {
      _column = column;
      _value = value;
    }

    public Column getColumn() {
      return _column;
    }

    public Object getValue() {
      return _value;
    }

    @Override
    public String toString() {
      return _column + "=" + _value;
    }
  }

  // ---- factory

  @Override
  public IInformation createInformation(String title, LogLevel level) {
    return new Information(title, level);
  }

  @Override
  public IInformation createInformationWithDate(String title, LogLevel level) {
    return new Information(title + " " + DateFormat.getDateTimeInstance().format(new Date()), level);
  }

  @Override
  public IInformationEntry createAndAddInformationEntry(IInformationEntry parent, String text) {
    return createAndAddInformationEntry(parent, text, null);
  }

  @Override
  public IInformationEntry createAndAddInformationEntry(IInformationEntry parent, String text, LogLevel level) {
    Entry entry = new Entry(text, level);
    ((Entry) parent)._entries.add(entry);
    return entry;
  }

  @Override
  public IDetailPage createAndAddDetailPage(IInformationEntry entry, boolean table) {
    DetailPage page = new DetailPage();
    ((Entry) entry)._pages.add(page);
    return page;
  }

  @Override
  public void createSimpleRefObjectDetailPage(IInformation information, Collection<? extends RefObject> objects,
      String columnTitle) {
    IDetailPage page = createAndAddDetailPage(information, true);
    IColumn column = createAndAddColumn(page, columnTitle, 300);
    for (RefObject object : objects) {
      createAndAddRefObjectReferenceCell(object, createAndAddDetailEntry(page), column);
    }
  }

  @Override
  public IColumn createAndAddColumn(IDetailPage detailPage, String title, int width) {
    Column column = new Column(title);
    ((DetailPage) detailPage)._columns.add(column);
    return column;
  }

  @Override
  public IDetailEntry createAndAddDetailEntry(IDetailPage detailPage) {
    Row row = new Row();
    ((DetailPage) detailPage)._rows.add(row);
    return row;
  }

  @Override
  public IDetailEntry createAndAddDetailEntry(IDetailEntry parentEntry) {
    Row row = new Row();
    ((Row) parentEntry)._rows.add(row);
    return row;
  }

  @Override
  public void createAndAddRefObjectReferenceCell(RefObject object, IDetailEntry entry, IColumn column) {
    ((Row) entry)._cells.add(new Cell((Column) column, object));
  }

  @Override
  public void createAndAddTextDetailCell(String text, IDetailEntry entry, IColumn column) {
    ((Row) entry)._cells.add(new Cell((Column) column, text));
  }

  // ---- service

  @Override
  public void postInformation(IInformation information, boolean activate) {
    _posted.add((Information) information);
  }

  /** Posts an error information with the title and one row per unresolved proxy (its XMI-ID). */
  @Override
  public void postMissingArtifactsToInformationView(String title, MDFOutermostPackage outermostPackage,
      MDFProxyCollection proxies) {
    IInformation information = createInformation(title, LogLevel.ERROR);
    IDetailPage page = createAndAddDetailPage(information, true);
    IColumn column = createAndAddColumn(page, "XMI-ID", 300);
    for (AbstractMDFObjectProxy proxy : proxies.getProxies(AbstractMDFObjectProxy.class)) {
      createAndAddTextDetailCell(proxy.getXmiid(), createAndAddDetailEntry(page), column);
    }
    postInformation(information, true);
  }

  /** Posts an error information with the title, the message and the artifact. */
  @Override
  public void postDeleteToInfoView(String title, String message, MDFObject artifact) {
    IInformation information = createInformation(title, LogLevel.ERROR);
    createAndAddInformationEntry(information, message, LogLevel.ERROR);
    createSimpleRefObjectDetailPage(information, List.of(artifact), title);
    postInformation(information, true);
  }
}
