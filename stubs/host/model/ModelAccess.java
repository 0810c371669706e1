package host.model;

import aquintos.mdf.AbstractModelAccessSupportKnowledge;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.IModelAccessSupportKnowledge;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.dblayer.IDynamicLoadService;
import aquintos.mdf.dblayer.NullDynamicLoadService;
import aquintos.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collections;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.authentication.nodsl.base.server.ILogin;

/**
 * Part of the stand-in host's in-memory repository: the model access (store) of an outermost
 * package and its model context. The model lives in memory only: there is no database, no
 * dynamic loading, no server locks, branches and revisions only where the package is given branch
 * support ({@link OutermostPackage#setBranchSupport}), and the login is the local one (the
 * operating system user, not database based). Objects are new until written to a store, which
 * never happens here.
 */
final class ModelAccess implements IMDFModelAccess<Object, MDFObject>, IModelContext {

  /** No dynamic loading; branches and revisions only if the package is given branch support. */
  private final IModelAccessSupportKnowledge _supportKnowledge = new AbstractModelAccessSupportKnowledge() {

    @Override
    public boolean hasBranchSupport() {
      return _package.hasBranchSupport();
    }

    @Override
    public boolean hasRevisionSupport() {
      return _package.hasBranchSupport();
    }

    @Override
    public boolean isDynamicLoadSupported() {
      return false;
    }

    @Override
    public boolean isDynamicLoadActivated() {
      return false;
    }
  };

  private final OutermostPackage _package;

  private final ILogin _login = new LocalLogin();

  ModelAccess(OutermostPackage outermostPackage) {
    _package = outermostPackage;
  }

  @Override
  public MDFOutermostPackage getOutermostPackage() {
    return _package;
  }

  @Override
  public IModelContext getContext() {
    return this;
  }

  @Override
  public String getId() {
    return _package.getContextId();
  }

  @Override
  public IMetamodelIdentifier getMetamodelIdentifier() {
    return _package.getMetaModel().getIdentifier();
  }

  @Override
  public IMDFModelAccess<?, ?> getDB() {
    return this;
  }

  @Override
  public ILogin getLoginInfo() {
    return _login;
  }

  @Override
  public IModelAccessSupportKnowledge getDatabaseSupportKnowledge() {
    return _supportKnowledge;
  }

  /** Nothing to load: the whole model is in memory. */
  @Override
  public IDynamicLoadService getDynamicLoadService() {
    return DYNAMIC_LOAD_SERVICE;
  }

  private static final IDynamicLoadService DYNAMIC_LOAD_SERVICE = new NullDynamicLoadService();

  @Override
  public boolean isInOfflineMode() {
    return false;
  }

  @Override
  public boolean isCurrentVersionHistoricVersion() {
    return false;
  }

  @Override
  public boolean isLockedByCurrentUser(String xmiid) {
    MDFObject object = _package.getElementByXmiId(xmiid);
    return object != null && object.refIsLockedByCurrentUser();
  }

  @Override
  public boolean isNewObject(String xmiid) {
    MDFObject object = _package.getElementByXmiId(xmiid);
    return object != null && object.refIsNewObject();
  }

  @Override
  public Map<String, MDFObject> getOwnExclusiveLockObjects() {
    return Collections.emptyMap();
  }

  @Override
  public Map<String, MDFObject> getOwnSharedLockObjects() {
    return Collections.emptyMap();
  }

  /** Nothing is loaded: every object of the model is in memory already. */
  @Override
  public void loadMDFObjectProxies(MDFObject thisObject, String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies) {
    // nothing to load
  }

  @Override
  public void hintSubtreeTraverse(MDFObject root) {
    // nothing to preload
  }

  /** The operating system user, working without a database. */
  private static final class LocalLogin implements ILogin {

    private String _dataStoreName;

    @Override
    public String getLogin() {
      return System.getProperty("user.name");
    }

    @Override
    public String getRoleName() {
      return null;
    }

    @Override
    public String getHost() {
      return "localhost";
    }

    @Override
    public String getDataStoreName() {
      return _dataStoreName;
    }

    @Override
    public void setDataStoreName(String dataStoreName) {
      _dataStoreName = dataStoreName;
    }

    @Override
    public int getType() {
      return 0;
    }

    @Override
    public boolean isDatabaseBased() {
      return false;
    }

    @Override
    public Object getCustomData(String key) {
      return null;
    }
  }
}
