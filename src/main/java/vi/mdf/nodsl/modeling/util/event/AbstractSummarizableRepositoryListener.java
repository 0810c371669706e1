/*
 * Repository listener whose getMaximumAllowedSingleEvents answers 3000 unless a subclass overrides
 * it.
 */
package vi.mdf.nodsl.modeling.util.event;

import ru.novosoft.mdf.ext.event.MDFSummarizableFeatureListener;

public abstract class AbstractSummarizableRepositoryListener extends AbstractRepositoryListener implements MDFSummarizableFeatureListener{
	
	@Override
	public int getMaximumAllowedSingleEvents() {
		return 3000;
	}

}
