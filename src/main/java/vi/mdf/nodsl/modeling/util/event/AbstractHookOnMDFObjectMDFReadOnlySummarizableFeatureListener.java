package vi.mdf.nodsl.modeling.util.event;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.event.MDFReadOnlySummarizableFeatureListener;

/**
 * A static IMDFFeatureListener implementation that simplifes (un-)hooking
 * for multiple MDFFeatured objects
 */
public abstract class AbstractHookOnMDFObjectMDFReadOnlySummarizableFeatureListener implements MDFReadOnlySummarizableFeatureListener {

	/**
	 * A set, so hooking the same source twice records it once, though addMDFFeatureListener is
	 * still called again.
	 */
	private final Set<MDFFeatured> _hookedArtifacts = new HashSet<>();

	public AbstractHookOnMDFObjectMDFReadOnlySummarizableFeatureListener() {
		super();
	}

	/**
	 * Hook this IMDFFeatureListener for given MDFFeatured.
	 * 
	 * @param source MDFFeatured the IMDFFeatureListener is hooked on
	 */
	public void hook(MDFFeatured source) {
		// A null source is ignored.
		if (source != null) {
			_hookedArtifacts.add(source);

			source.addMDFFeatureListener(this);
		}
	}

	/**
	 * Unhook this IMDFFeatureListener for given MDFFeatured.
	 * 
	 * @param source MDFFeatured the IMDFFeatureListener is hooked on
	 */
	public void unhook(MDFFeatured source) {
		if (source != null) {
			source.removeMDFFeatureListener(this);
			_hookedArtifacts.remove(source);
		}
	}

	/**
	 * Unhook this IMDFFeatureListener for all it's MDFFeatureds automatically
	 */
	public void unhookAll() {
		// Detach from every recorded source first, then forget them all.
		_hookedArtifacts.forEach(artifact -> artifact.removeMDFFeatureListener(this));
		_hookedArtifacts.clear();
	}

}
