package vi.mdf.nodsl.modeling.util.xmi;

/**
 * What an XMI writer puts into the model archive: the XMI document ("model.xmi"), the serialized
 * model cache ("model.cache"), or both.
 */
public enum MDFXMIWriterMode {

	/** Writes the XMI document and the model cache; the default. */
	all,

	/** Writes only the XMI document; the cache entry is left out. */
	onlyXml,

	/** Writes only the model cache; "model.xmi" stays an empty entry. */
	onlyModelCache
}
