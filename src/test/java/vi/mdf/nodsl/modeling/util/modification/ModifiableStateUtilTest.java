/*
 * Checks that ModifiableStateUtil collects required states per context id and then per wrapped
 * artifact. When states for an artifact are added twice or merged in, only the strongest lock is
 * kept.
 */
package vi.mdf.nodsl.modeling.util.modification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class ModifiableStateUtilTest {

  @Test
  void mergedStatesKeepOnlyTheStrongestLockPerArtifactAndContext() {
    TestModel m = TestModel.create();
    Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> perContext = new HashMap<>();

    // First, a shared lock plus write access are required for a.
    ModifiableStateUtil.addRequiredModifiableState(perContext, m.a, List.of(ModifiableState.SHARED_LOCKED,
        ModifiableState.WRITE_ACCESS));
    // The later LOCKED replaces SHARED_LOCKED for a, and WRITE_ACCESS stays.
    ModifiableStateUtil.addRequiredModifiableState(perContext, m.a, List.of(ModifiableState.LOCKED));
    // Of the shared tree lock, the lock and the tree lock given for b, only TREE_LOCKED remains.
    ModifiableStateUtil.mergeRequiredStates(perContext, List.of(m.b), List.of(ModifiableState.SHARED_TREE_LOCKED,
        ModifiableState.LOCKED, ModifiableState.TREE_LOCKED), m.pkg.getContextId());
    // A null artifact adds nothing to the map.
    ModifiableStateUtil.addRequiredModifiableState(perContext, null, List.of(ModifiableState.LOCKED));

    // addRequiredModifiableState takes the context from the object itself, so a and b both end up
    // under the package's context id.
    assertEquals(Map.of(m.pkg.getContextId(), Map.of(
        new ModifiableObjectWrapper(m.a), EnumSet.of(ModifiableState.LOCKED, ModifiableState.WRITE_ACCESS),
        new ModifiableObjectWrapper(m.b), EnumSet.of(ModifiableState.TREE_LOCKED))), perContext);
  }
}
