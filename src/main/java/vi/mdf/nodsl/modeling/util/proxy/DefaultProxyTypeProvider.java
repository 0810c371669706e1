/*
 * Decides the serialization proxy type of a model object by checking whether its UUID resolves in
 * the outermost package: it returns type 2 if it does and type 1 otherwise.
 */
package vi.mdf.nodsl.modeling.util.proxy;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.proxies.ISerializationProxyTypeProvider;

public class DefaultProxyTypeProvider implements ISerializationProxyTypeProvider {

	private MDFOutermostPackage _outermostPackage;

	public DefaultProxyTypeProvider(MDFOutermostPackage mdfOuterMostPackage) {
		this._outermostPackage = mdfOuterMostPackage;
	}

	@Override
	@SneakyThrows
	public short getProxyType(MDFObject mdfObject) {
		String uUID = mdfObject.getUUID();
		// The lookup runs with authority management enabled and the scope filter disabled, so an
		// element outside the current scope is still found. Both settings are closed again in
		// reverse order when the block exits, even on an exception.
		try (MDFAutoCloseable authorityManagementEnabled = ((IInternalMDFOutermostPackage) _outermostPackage).execWithAuthorityManagementEnabled();
				MDFAutoCloseable disabledScope = ((IInternalMDFOutermostPackage) _outermostPackage).getMdfScopeHandler().execWithDisabledScope()) {
			MDFObject objectFromMdfScope = _outermostPackage.getElementByUUID(uUID);
			if (objectFromMdfScope != null) {
				return 2;
			} else {
				return 1;
			}
		}
	}

}
