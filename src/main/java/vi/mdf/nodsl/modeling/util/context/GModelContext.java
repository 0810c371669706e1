/*
 * Model context that carries an ID and a metamodel identifier from construction, plus a model
 * access attached later through setDB. The ID cannot change afterwards, while the metamodel
 * identifier can be replaced.
 */
package vi.mdf.nodsl.modeling.util.context;

import aquintos.mdf.IMDFModelAccess;
import aquintos.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.IModelContext;
import com.vector.annotations.obfuscation.Keep;

@Keep
public class GModelContext implements IModelContext {

	/**
	 * Null until setDB is called, so getDB and toString may report null before then.
	 */
	private IMDFModelAccess<?, ?> _db;
	private String _contextId;
	private IMetamodelIdentifier _metamodelIdentifier;

	public GModelContext(String theId, IMetamodelIdentifier metamodelIdentifier) {
		_contextId = theId;
		_metamodelIdentifier = metamodelIdentifier;
	}

	@Override
	public IMDFModelAccess<?, ?> getDB() {
		return _db;
	}

	public void setDB(IMDFModelAccess<?, ?> theDb) {
		_db = theDb;
	}


	@Override
	public String toString() {
		return super.toString() + " DB=" + getDB() + " Context=" + _contextId;
	}

	@Override
	public String getId() {
		return _contextId;
	}

	@Override
	public IMetamodelIdentifier getMetamodelIdentifier() {
		return _metamodelIdentifier;
	}

	public void setMetamodelIdentifier(IMetamodelIdentifier metamodelIdentifier) {
		_metamodelIdentifier = metamodelIdentifier;
	}

}
