/*
 * Builds a small shelf metamodel whose books composition is ordered by a position attribute. It
 * checks that RelationIndexAttributeComparator sorts by position, and that books with position -1
 * or no shelf come last, ordered by UUID ignoring case.
 */
package vi.mdf.nodsl.modeling.util.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class RelationIndexAttributeComparatorTest {

  public interface TShelf extends MDFObject {
  }

  public interface TBook extends MDFObject {
  }

  /** A shelf's books are ordered by their position. */
  private static final MetaModel SHELVES = new MetaModel("shelves", "1.0", null);

  static {
    MetaClass shelf = SHELVES.addClass("Shelf", TShelf.class, null);
    MetaClass book = SHELVES.addClass("Book", TBook.class, null);
    // The position attribute is the index of a book in its shelf's books.
    SHELVES.composition(shelf, "books", book, "shelf").orderedBy(book.attribute("position", MDFPrimitiveType.INTEGER));
    SHELVES.register();
  }

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @SuppressWarnings("unchecked")
  @Test
  void objectsSortByTheirPositionAttributeThoseWithoutOneLastByUuid() {
    OutermostPackage pkg = new OutermostPackage(SHELVES, UUIDFactory.createUUID(), false);
    MDFObject shelf = pkg.create(TShelf.class);
    List<MDFObject> books = new ArrayList<>();
    // Positions 2 and 0 order two books; the two books with -1 count as having no position.
    for (int position : new int[] { 2, -1, 0, -1 }) {
      MDFObject book = pkg.create(TBook.class);
      book.mdfSetValue("position", position);
      ((List<MDFObject>) shelf.mdfGetValue("books")).add(book);
      books.add(book);
    }
    // A book on no shelf has no position either.
    MDFObject loose = pkg.create(TBook.class);
    List<MDFObject> unordered = List.of(books.get(1), books.get(3), loose);
    List<MDFObject> expected = new ArrayList<>(List.of(books.get(2), books.get(0)));
    // The UUIDs are random, so the tie order is computed here in the same way the comparator is
    // expected to break ties.
    unordered.stream().sorted((o1, o2) -> o1.getUUID().compareToIgnoreCase(o2.getUUID())).forEach(expected::add);

    // The input order is mixed so that the sort has to reorder it.
    List<MDFObject> sorted = new ArrayList<>(List.of(loose, books.get(0), books.get(1), books.get(2), books.get(3)));
    sorted.sort(new RelationIndexAttributeComparator());

    assertEquals(expected, sorted);
  }
}
