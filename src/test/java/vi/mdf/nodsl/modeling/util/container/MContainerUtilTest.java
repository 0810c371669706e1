package vi.mdf.nodsl.modeling.util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import aquintos.core.mm.container.MContainer;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.Reuses;
import vi.mdf.nodsl.modeling.util.TestModel;

class MContainerUtilTest {

  @Test
  void explore() {
    TestModel model = TestModel.create();
    MDFObject a1Reuse = model.pkg.reuse(model.a1, model.a);
    MDFObject aReuse = model.pkg.reuse(model.a, model.root);
    List<MDFObject> copies = Reuses.list(aReuse, "subElements");
    MContainer<?> top = model.root.mdfGetMDFContainer();
    System.out.println(top + " " + model.a.mdfGetMDFContainer() + " " + aReuse.mdfGetMDFContainer());
    for (MDFObject o : model.pkg.getUUID2MDFObject().values()) System.out.println(o + " " + o.getUUID() + " " + o.mdfGetMDFContainer() + " parent " + o.mdfGetMDFContainer().mdfGetParentContainer());
    System.out.println(MContainerUtil.findNearestCommonParentContainer(model.a1.mdfGetMDFContainer(), copies.get(0).mdfGetMDFContainer()));
    System.out.println(MContainerUtil.findNearestCommonParentContainer(model.a1.mdfGetMDFContainer(), a1Reuse.mdfGetMDFContainer()));
    System.out.println(MContainerUtil.createLRSPath(copies.get(1).mdfGetMDFContainer(), top));
    System.out.println(MContainerUtil.calculateNewLocalReuseSequence(model.a1.mdfGetMDFContainer().mdfGetContainerType(), model.a.mdfGetMDFContainer(), null));
    System.out.println(MContainerUtil.calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(model.a1.mdfGetMDFContainer()));
    MContainerUtil.checkConsistencyOfReuses(model.a1);
    System.out.println(MDFContainerUtil.collectReusesToSync(model.a));
    System.out.println(MDFContainerUtil.collectReusesToSyncAtReplaceWithRevision(model.a1, true));
    System.out.println(MDFObjectCacheBuilder.createTypeUUIDToArtifactsCache(model.pkg));
  }
}
