package vi.mdf.nodsl.modeling.util.clone;

import ru.novosoft.mdf.impl.CloneEnvironment;

/**
 * The callback runs after the clone util has applied its own settings, so changes made here
 * override them.
 */
public interface ICloneEnvironmentCallback {

	/**
	 * Callback that may be used to override the clone environment which is
	 * created by the clone util.
	 *
	 * @param cloneEnvironment
	 *            a newly created clone environment; cannot be null
	 */
	void callback(CloneEnvironment cloneEnvironment);
}
