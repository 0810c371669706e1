/*
 * Model-change visitor that watches relation changes after it is registered as a delta on an
 * outermost package. When a change's old opposite is a proxy, it keeps the triggering container. A
 * later call to throwExceptionIfProxyFound turns that record into an
 * MDFDeleteProxyRelatedArtifactException. Changes made before register or after deregister are not
 * seen.
 */
package vi.mdf.nodsl.modeling.util.deletion;

import aquintos.core.mm.container.MDFProxyRelationChangeListeningModelChangeVisitor;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.mdf.MDFObjectProxyKind;

import com.elredor.generalStore.model.MDFDeleteProxyRelatedArtifactException;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

public class MDFProxyChangeDetector extends ModelChangeVisitor<Object> implements MDFProxyRelationChangeListeningModelChangeVisitor {
   private MDFObject _changedObject;

   @Override
   public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange) {
      MDFObject oldOpposite = mdfRelationChange._oldOpposite;
      if (oldOpposite != null) {
         MDFObjectProxyKind proxyKind = oldOpposite.mdfGetMDFObjectProxyKind();
         if (proxyKind == MDFObjectProxyKind.PROXY) {
            // Only the most recent matching container is kept; the container must be an MDFObject
            // for this cast to succeed.
            _changedObject = (MDFObject) triggeringContainer;
         }
      }
   }

   public void register(MDFOutermostPackage outermostPackage) {
      // The class name is the key, so deregister removes the entry by that same name.
      outermostPackage.registerDelta(MDFProxyChangeDetector.class.getName(), this, false);
   }

   public void deregister(MDFOutermostPackage outermostPackage) {
      outermostPackage.deregisterDelta(MDFProxyChangeDetector.class.getName(), false);
   }

   public void throwExceptionIfProxyFound() {
      if (_changedObject != null) {
         throw new MDFDeleteProxyRelatedArtifactException(_changedObject);
      }
   }

}
