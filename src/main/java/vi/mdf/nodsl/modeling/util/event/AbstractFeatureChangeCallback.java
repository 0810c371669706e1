package vi.mdf.nodsl.modeling.util.event;

import com.elredor.generalStore.model.FeatureChangeEvent;
import com.elredor.generalStore.model.IFeatureChangeCallback;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * central implementations for {@link IFeatureChangeCallback}
 * 
 *
 */
public abstract class AbstractFeatureChangeCallback implements IFeatureChangeCallback {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isActive(MDFOutermostPackage outermostPackage) {
		// The package must implement IInternalMDFOutermostPackage, or the cast throws
		// ClassCastException.
		return ((IInternalMDFOutermostPackage)outermostPackage).isExecutingFeatureChangeCallbacks();
	}

	/**
	 * determine whether the given event is to be ignored
	 *  
	 * @param event incoming event
	 * 
	 * @return {@code true} iff event is to be ignored
	 * 
	 * @default is sensitive only for non-ReadOnly
	 */
	protected boolean isIgnoredEvent(FeatureChangeEvent event) {
		// By default only read-only events are ignored; override to filter more.
		return event.isReadOnlyEvent();
	}
}
