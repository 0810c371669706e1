package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.data.CheckoutSettings;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

public class CheckoutUtil {
	/**
	 * Runs a full collection with fresh settings and a fresh model, then returns only container
	 * roots. The outermost package is derived from the input objects.
	 */
	public static Collection<MDFObject> collectNeededObjectsForCheckout(
			Collection<MDFObject> objectsToCheckOut, boolean checkoutWithChildren) {
		CheckoutModel model = new CheckoutModel();
		CheckoutSettings settings = new CheckoutSettings();
		settings._checkoutWithChildren = checkoutWithChildren;
		settings._initialSelectedObjects = objectsToCheckOut;
		
		CheckoutCollector collector = new CheckoutCollector(model, settings);
		
		collector.collect(new NullProgressMonitor());
		
		Collection<MDFObject> mdfObjectsToCheckOut = model.getMDFObjectsToCheckOut(MDFObjectUtil.getOutermostPackage(objectsToCheckOut));
		Iterator<MDFObject> iterator = mdfObjectsToCheckOut.iterator();

		// Collected objects that are not container roots are removed from the result.
		while(iterator.hasNext())
		{
			if(!iterator.next().mdfIsMDFContainerRoot())
			{
				iterator.remove();
			}
		} 
		
		return mdfObjectsToCheckOut;
	}

    /**
     * Returns each distinct versioned artifact once, in first-seen order. The contains check is
     * linear, so the cost grows quadratically with the input size.
     */
    public static Collection<MDFObject> collectVersionedArtifacts(final Iterable<MDFObject> objectsToCheckOut) {
    	final List<MDFObject> retVal = new ArrayList<MDFObject>();
    	for (final MDFObject mdfObject : objectsToCheckOut) {
    		final MDFObject versionedArtifact = mdfObject.getVersionedArtifact();
    		if (retVal.contains(versionedArtifact)) {
    			continue;
    		}
    		retVal.add(versionedArtifact);
    	}
    	return retVal;
    }
    
    /**
     * finds the containment hierarchy from root down to the selected containment item.
     * All parents are put into the list in depth order. root will be the first entry.
     * The selected artifact will be the last entry.
     * Parents are searched until a checked out parent is found. This parent is not
     * included in the result.
     */
    public static List<MDFObject> findPathToCheckedOutParent(final MDFObject selectedArtifactToCheckout) {
    	final List<MDFObject> result = new ArrayList<>();
    	
    	MDFObject parent = selectedArtifactToCheckout;
    	// The do-while always includes the selected artifact, even when it is checked out itself.
    	// The walk stops below the first checked-out parent or after the root.
    	do
    	{
    		result.add(0, parent); // we simply add the top most element 
    		parent = parent.refImmediateComposite();
    	} while (parent != null && !parent.isCheckedout());
    	
    	return result;
    	
    }

}
