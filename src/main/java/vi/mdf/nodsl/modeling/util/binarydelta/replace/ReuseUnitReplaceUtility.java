/*
 * Creates a bare object of the source's interface class in the given outermost package, copying
 * only its UUID and XMIID so that lookups by either find it. When the package supports reusable
 * containers, synchronization is switched off on the new object's container if that container is
 * an MContainerInstance.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.container.IInternalMContainer;

public class ReuseUnitReplaceUtility
{
  public static MDFObject createFlatObjectInOutermost(MDFObject source, IInternalMDFOutermostPackage outermost)
  {
    MDFObject createdObject =
        outermost.getMDFObjectCreator()
            .createMDFObjectBasic(source.mdfGetInterfaceClass());
    createdObject.setUUID(source.getUUID());
    createdObject.setXMIID(source.getXMIID());
    if (outermost.hasReusableContainerSupport())
    {
      MContainer<?> mdfContainer = createdObject.mdfGetMDFContainer();
      if (mdfContainer instanceof MContainerInstance)
      {
        ((IInternalMContainer)mdfContainer).deactivateSynchronization();
      }
    }
    return createdObject;
  }
}
