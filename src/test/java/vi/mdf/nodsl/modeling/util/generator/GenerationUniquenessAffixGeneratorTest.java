/*
 * Checks how the generator picks the next uniqueness affix that is not yet taken, and how
 * stripAffix removes such an affix from the front of a name.
 */
package vi.mdf.nodsl.modeling.util.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class GenerationUniquenessAffixGeneratorTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @Test
  void generatesAffixesNotYetTakenAndStripsThem() {
    // With € and €0 taken the call returns null; once null is also in the set it returns €1.
    Set<String> taken = new HashSet<>(Set.of("€", "€0"));
    assertNull(GenerationUniquenessAffixGenerator.getNextUniqueAffix(taken));
    taken.add(null);
    String next = GenerationUniquenessAffixGenerator.getNextUniqueAffix(taken);
    assertEquals("€1", next);
    // With a null start and a predicate that accepts every candidate, the base affix € comes back;
    // starting from €0 the next accepted affix is €1.
    assertEquals("€", GenerationUniquenessAffixGenerator.getNextUniqueAffix(affix -> true, null));
    assertEquals("€1", GenerationUniquenessAffixGenerator.getNextUniqueAffix(affix -> !taken.contains(affix), "€0"));

    assertEquals("Signal", GenerationUniquenessAffixGenerator.stripAffix(next + "Signal"));
    // A name that carries no affix is returned unchanged.
    assertEquals("Signal", GenerationUniquenessAffixGenerator.stripAffix("Signal"));
  }
}
