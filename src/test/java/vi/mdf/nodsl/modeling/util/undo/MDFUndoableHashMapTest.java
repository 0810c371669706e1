/*
 * Checks the undoable collections MDFUndoableHashMap, MDFUndoableHashSet and
 * MDFUndoableIntObjectMap. Changes made inside a package operation are recorded with the package's
 * UndoManager, so one undo reverts every change of that operation and redo replays them. The set
 * also reports each add and remove to its listener, and it does so again for the changes an undo
 * makes. The framework starts once for the class, and each test gets a fresh package and undo
 * manager.
 */
package vi.mdf.nodsl.modeling.util.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.hash.TIntObjectHashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;
import host.model.UndoManager;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import vi.mdf.nodsl.modeling.collection.IVolatileRelationCollectionChangeListener;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFUndoableHashMapTest {

  private OutermostPackage _pkg;

  private UndoManager _undo;

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @BeforeEach
  void newPackage() {
    _pkg = TestModel.newPackage();
    _undo = (UndoManager) _pkg.getUndoManager();
  }

  @Test
  void changesOfAnOperationAreUndoneAndRedone() {
    MDFUndoableHashMap<String, Integer> map = MDFUndoableHashMap.build(_undo);
    // Set outside the operation below; the undo later returns the map to this value rather than to
    // an empty map.
    map.put("kept", 0);
    try (MDFAutoCloseable operation = _pkg.operation()) {
      map.put("kept", 5);
      map.put("added", 1);
      // Removing an absent key changes nothing, and the undo result shows that it leaves nothing
      // to restore.
      map.remove("missing");
    }
    assertEquals(Map.of("kept", 5, "added", 1), map);

    // One undo reverts all three calls of the operation together: added is gone and kept is back
    // to 0.
    assertTrue(_undo.undo());
    assertEquals(Map.of("kept", 0), map);
    assertTrue(_undo.redo());
    assertEquals(Map.of("kept", 5, "added", 1), map);

    try (MDFAutoCloseable operation = _pkg.operation()) {
      map.clear();
    }
    _undo.undo();
    // The clear, done in its own operation, is undone as one step and brings back both entries.
    assertEquals(Map.of("kept", 5, "added", 1), map);
  }

  @Test
  void setReportsChangesAlsoWhenTheyAreUndone() {
    List<String> reported = new ArrayList<>();
    // Built with old as its starting content; the listener is told of each element that enters or
    // leaves.
    MDFUndoableHashSet<String> set = MDFUndoableHashSet.build(new DefaultMDFUndoManagerProvider(_undo), Set.of("old"),
        new IVolatileRelationCollectionChangeListener() {
          @Override
          public void notifyAdd(Object element) {
            reported.add("+" + element);
          }

          @Override
          public void notifyRemoved(Object element) {
            reported.add("-" + element);
          }
        });
    try (MDFAutoCloseable operation = _pkg.operation()) {
      // old is already in the set, so only new is reported as added.
      set.addAll(List.of("old", "new"));
      set.removeAll(List.of("old"));
    }
    assertEquals(Set.of("new"), set);

    _undo.undo();
    assertEquals(Set.of("old"), set);
    // The operation reports +new and then -old; undo reverses them in the opposite order, +old
    // before -new.
    assertEquals(List.of("+new", "-old", "+old", "-new"), reported);
  }

  @Test
  void intMapChangesThroughIteratorAndKeyViewAreUndone() {
    TIntObjectHashMap<String> initial = new TIntObjectHashMap<>();
    initial.put(1, "one");
    initial.put(2, "two");
    initial.put(3, "three");
    MDFUndoableIntObjectMap<String> map = MDFUndoableIntObjectMap.build(initial, _undo);
    try (MDFAutoCloseable operation = _pkg.operation()) {
      // Drops key 1 inside the operation; the iterator below then upper-cases the two remaining
      // values through setValue.
      map.retainEntries((key, value) -> key != 1);
      for (TIntObjectIterator<String> entries = map.iterator(); entries.hasNext();) {
        entries.advance();
        entries.setValue(entries.value().toUpperCase());
      }
    }
    assertEquals(Set.of("TWO", "THREE"), Set.copyOf(map.valueCollection()));
    // The key view refuses to remove a single key.
    assertThrows(UnsupportedOperationException.class, () -> map.keySet().remove(2));

    try (MDFAutoCloseable operation = _pkg.operation()) {
      // Clearing through the key view is allowed and empties the map.
      map.keySet().clear();
    }
    assertTrue(map.isEmpty());
    _undo.undo();
    // Two undos: the first reverts the clear and the second reverts the upper-casing and the
    // removal of key 1.
    _undo.undo();
    assertEquals(Set.of("one", "two", "three"), Set.copyOf(map.valueCollection()));
  }

  @Test
  void intMapTransformValuesIsUndone() {
    TIntObjectHashMap<String> initial = new TIntObjectHashMap<>();
    initial.put(1, "one");
    MDFUndoableIntObjectMap<String> map = MDFUndoableIntObjectMap.build(initial, _undo);
    try (MDFAutoCloseable operation = _pkg.operation()) {
      // transformValues replaces each value in place, and one undo restores the old value of key
      // 1.
      map.transformValues(String::toUpperCase);
    }
    assertEquals("ONE", map.get(1));
    _undo.undo();
    assertEquals("one", map.get(1));
  }
}
