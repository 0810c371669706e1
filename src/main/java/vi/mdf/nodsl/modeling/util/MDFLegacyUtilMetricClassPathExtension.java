/*
 * Declarative-services component that registers this bundle, by its plugin id, as a non-optional
 * classpath extension with no bundle class.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.commonresources.classpathextension.IClasspathExtension;

import org.osgi.service.component.annotations.Component;

@Component
public class MDFLegacyUtilMetricClassPathExtension implements IClasspathExtension {
	public String getBundleID() {
		return MDFLegacyUtilActivator.PLUGIN_ID;
	}

	public String getBundleClass() {
		return null;
	}
	
	public boolean isOptional() {
		return false;
	}
}
