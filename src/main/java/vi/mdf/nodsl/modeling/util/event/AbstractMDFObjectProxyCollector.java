package vi.mdf.nodsl.modeling.util.event;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFObjectProxy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generic collector class for {@link AbstractMDFObjectProxy}
 * 
 *
 */
public abstract class AbstractMDFObjectProxyCollector extends AbstractMDFRefusedActionListener {

	/**
	 * {@link AbstractMDFObjectProxy} collector
	 */
	protected Set<AbstractMDFObjectProxy> _proxies = new HashSet<>();
	
	/**
	 * The active thread when this instance is created
	 */
	protected final Thread _relevantThread = Thread.currentThread();
	
	/**
	 * 
	 * @return a set of stored {@link MDFObjectProxy}
	 */
	public Set<MDFObjectProxy> getMDFObjectProxies(){
		// Builds a new set on each call, keeping only MDFObjectProxy instances; changes to it
		// don't touch _proxies.
		return _proxies.stream()
					   .filter(p -> p instanceof MDFObjectProxy)
					   .map(p -> (MDFObjectProxy)p)
					   .collect(Collectors.toSet());
	}
	
	/**
	 * 
	 * @return a set of stored {@link AbstractMDFObjectProxy}
	 */
	public Set<AbstractMDFObjectProxy> getAllProxies(){
		// Read-only view; it shows later additions to _proxies.
		return Collections.unmodifiableSet(_proxies);
	}
}
