package vi.mdf.nodsl.modeling.util.event;

import aquintos.utilities.ISafeAutoCloseable;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFReadOnlySummarizableFeatureListener;

/**
 * For subclasses that hook as an observer on the same ModelAccess as is
 * utilized by the registering service. Single ModelAccess only.
 * 
 *
 */
public abstract class AbstractHookingMDFReadOnlySummarizableFeatureListener implements MDFReadOnlySummarizableFeatureListener {
	
	private MDFOutermostPackage _outermost;
						
	/**
	 * outermost must not be null, since equals is called on it. A listener sits on at most one
	 * package: the old one is detached before the new one is attached.
	 */
	public final void registerOn(MDFOutermostPackage outermost) {
		
		// don't allow re-registering, prevents multiple-consumption on eventsOccured
		if(outermost.equals(_outermost)) {
			return;
		}
		
		MDFOutermostPackage oldOutermost = _outermost;
		if(oldOutermost != null) {
			oldOutermost.removeMDFFeatureListener(this);
		}
		
		_outermost = outermost;
		outermost.addMDFFeatureListener(this);
	}
	
	/**
	 * A second call does nothing.
	 */
	public final void unregister() {
		if(_outermost != null) {
			_outermost.removeMDFFeatureListener(this);
			_outermost = null;
		}
	}
	
	/**
	 * The instance initializer registers on creation, so use it in try-with-resources. close()
	 * unregisters whatever package is current then.
	 */
	public final ISafeAutoCloseable execHooked(MDFOutermostPackage outermost) {
		return new ISafeAutoCloseable() {
			{
				registerOn(outermost);
			}
			
			@Override
			public void close() {
				unregister();
			}
			
		};
	}
}
