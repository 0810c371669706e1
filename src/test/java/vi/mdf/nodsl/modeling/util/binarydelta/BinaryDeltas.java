package vi.mdf.nodsl.modeling.util.binarydelta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;

import aquintos.deltamodel.DeltaModelMergeResult.MergeStatus;
import aquintos.deltamodel.data.BinaryModelWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Shared by the binary delta tests: delta models and the transfer of a delta from one package to
 * another through a binary delta.
 */
public final class BinaryDeltas {

  private BinaryDeltas() {
  }

  /** A delta model listing every object of the package as created. */
  public static MDFDeltamodel wholeModel(MDFOutermostPackage pkg) {
    MDFDeltamodel delta = new MDFDeltamodel();
    delta.addUUIDsOfCreatedObjects(pkg.getUUID2MDFObject().keySet());
    return delta;
  }

  /** Writes the delta of the source package as a binary delta. */
  public static BinaryModelWrapper convert(MDFDeltamodel delta, MDFOutermostPackage source) {
    BinaryModelWrapper wrapper = new BinaryModelWrapper();
    assertTrue(new MDFDeltaModelBinaryTransformation().convert(delta, source, wrapper).isOK());
    return wrapper;
  }

  /** Writes the delta of the source package as a binary delta and merges it into the target. */
  public static void transfer(MDFDeltamodel delta, MDFOutermostPackage source, MDFOutermostPackage target) {
    assertEquals(MergeStatus.MERGE_SUCCESS, new MDFDeltaModelBinaryTransformation()
        .revert(new NullProgressMonitor(), convert(delta, source), target, null, null).getMergeStatus());
  }
}
