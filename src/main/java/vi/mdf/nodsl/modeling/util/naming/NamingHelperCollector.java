/*
 * Keeps the naming helpers that are currently registered as OSGi services. The bind and unbind
 * callbacks add and remove them as services come and go, and callers get snapshots of the list.
 */
package vi.mdf.nodsl.modeling.util.naming;

import aquintos.mdf.naming.INamingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = NamingHelperCollector.class)
public class NamingHelperCollector {

	private List<INamingHelper> _namingHelpers = Collections.synchronizedList(new ArrayList<INamingHelper>());
	
	@Reference(cardinality=ReferenceCardinality.MULTIPLE, policy=ReferencePolicy.DYNAMIC)
	public void bindINamingHelper(INamingHelper namingHelper) {		
		_namingHelpers.add(namingHelper);
	}
	
	public void unbindINamingHelper(INamingHelper namingHelper) {
		_namingHelpers.remove(namingHelper);
	}
	
    public List<INamingHelper> getNamingHelpers() {
		// Copies the list into a fresh snapshot, so callers can iterate over it while helpers are
		// bound or unbound at the same time.
		return Collections.unmodifiableList(new ArrayList<>(_namingHelpers));
	}	
}
