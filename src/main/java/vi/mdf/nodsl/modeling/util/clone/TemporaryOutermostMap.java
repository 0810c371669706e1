package vi.mdf.nodsl.modeling.util.clone;

import com.elredor.generalStore.model.IModelContext;

import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

/**
 * Per temporary context: maps XMI IDs of temporary clones back to their originals and records both
 * contexts.
 */
public final class TemporaryOutermostMap {

	/**
	 * key: XMIID of the temporary cloned object,
	 * value: original
	 */
	private Map<String, MDFObject> _xmidToCloneMap = new HashMap<>();

	/**
	 * The context of the original Y4|DCP object.
	 */
	private IModelContext _originalContext;

	/**
	 * The context of the temporary cloned Y4|DCP object.
	 */
	private IModelContext _temporaryContext;

	/**
	 * Only the first mapped pair sets the two contexts; later pairs leave them unchanged. A
	 * repeated XMI ID replaces the earlier original.
	 */
	public void putMappedElement(MDFObject originalElement, MDFObject clonedObject) {
		_xmidToCloneMap.put(clonedObject.getXMIID(), originalElement);

		if (getOriginalContext() == null) {
			setOriginalContext(MDFContextUtil.getContext(originalElement));
		}

		if (getTemporaryContext() == null) {
			setTemporaryContext(MDFContextUtil.getContext(clonedObject));
		}
	}

	/**
	 * Returns the original artifact the mapped clone is mapped to. If no mapped original artifact can
	 * be found then the <code>objectToSearch</code> will be returned.
	 *
	 * @param xmiid          where original artifact will be searched for.
	 * @param objectToSearch which will be returned if no mapped original artifact can be found.
	 *
	 * @return the original artifact the mapped clone is mapped to. If no mapped original arficact can
	 *         be found then the <code>objectToSearch</code> will be returned.
	 */
	public MDFObject getMappedElement(String xmiid, MDFObject objectToSearch) {

		// A missing ID and one mapped to null both fall back to objectToSearch.
		MDFObject origArtifact = _xmidToCloneMap.get(xmiid);
		if (origArtifact != null) {
			return origArtifact;
		}

		return objectToSearch;
	}

	/**
	 * @return the context of the original Y4|DCP object. Can be <code>null</code>.
	 */
	public IModelContext getOriginalContext() {
		return _originalContext;
	}

	public void setOriginalContext(IModelContext originalContext) {
		_originalContext = originalContext;
	}

	/**
	 * @return the context of the temporary cloned Y4|DCP object. Can be <code>null</code>.
	 */
	public IModelContext getTemporaryContext() {
		return _temporaryContext;
	}

	private void setTemporaryContext(IModelContext temporaryContext) {
		_temporaryContext = temporaryContext;
	}
}
