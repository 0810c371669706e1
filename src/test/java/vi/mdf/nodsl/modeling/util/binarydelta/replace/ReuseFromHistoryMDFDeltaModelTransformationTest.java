package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.convert;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.RevertInfo;
import vi.status.nodsl.base.IResultStatus;

class ReuseFromHistoryMDFDeltaModelTransformationTest {

  @SuppressWarnings("unchecked")
  @Test
  void historyArtifactIsReusedUnderTheParent() {
    TestModel model = TestModel.create();
    OutermostPackage history = TestModel.newPackage();
    TPackage historyRoot = history.create(TPackage.class);
    TElement old = history.create(TElement.class);
    old.setName("old");
    historyRoot.getElements().add(old);
    TElement oldChild = history.create(TElement.class);
    oldChild.setName("oldChild");
    ((List<MDFObject>) old.mdfGetValue("subElements")).add(oldChild);
    old.getTargets().add(oldChild);

    ReuseFromHistoryMDFDeltaModelTransformation transformation =
        new ReuseFromHistoryMDFDeltaModelTransformation(model.pkg, model.root, old);
    IResultStatus<RevertResultWrapper> result = transformation.revertWithoutObject(new NullProgressMonitor(),
        RevertInfo.build(convert(wholeModel(history), history)), old);

    System.out.println(result + " " + result.getResult());
    System.out.println(model.root.getElements());
    System.out.println(model.pkg.getUUID2MDFObject());
  }
}
