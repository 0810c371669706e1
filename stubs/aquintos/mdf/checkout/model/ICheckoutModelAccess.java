package aquintos.mdf.checkout.model;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's read access to a checkout model.
 */
public interface ICheckoutModelAccess {

  Collection<ICheckoutProxy> getAllCheckoutProxiesUnfiltered();

  Set<MDFObject> getMDFObjectsToCheckOut(MDFOutermostPackage outermostPackage);

  ICheckoutProxy getProxy(MDFObject mdfObject);

  ICheckoutProxy getProxyByXmiid(String xmiid);

  void write(ObjectOutput objectOutput) throws IOException;
}
