package aquintos.mdf;

import aquintos.mdf.dblayer.IDynamicLoadService;

import com.elredor.generalStore.model.IModelContext;

import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.authentication.nodsl.base.server.ILogin;

/**
 * Stand-in for the host's model access: the backing store (database or file) of an outermost
 * package, with login, locks, offline mode and dynamic loading.
 *
 * @param <T_ModelType> the model type of the store
 * @param <T_ElementType> the element type of the store
 */
public interface IMDFModelAccess<T_ModelType, T_ElementType> {

  MDFOutermostPackage getOutermostPackage();

  IModelContext getContext();

  ILogin getLoginInfo();

  IModelAccessSupportKnowledge getDatabaseSupportKnowledge();

  /** The dynamic load service, or null without dynamic loading. */
  IDynamicLoadService getDynamicLoadService();

  boolean isInOfflineMode();

  /** Whether the model shown is a historic (read-only) version. */
  boolean isCurrentVersionHistoricVersion();

  boolean isLockedByCurrentUser(String xmiid);

  /** Whether the object was created and not yet stored. */
  boolean isNewObject(String xmiid);

  /** The elements with an exclusive lock of the current user, by XMI-ID. */
  Map<String, T_ElementType> getOwnExclusiveLockObjects();

  /** The elements with a shared lock of the current user, by XMI-ID. */
  Map<String, T_ElementType> getOwnSharedLockObjects();

  /** Loads the objects behind the proxies of a relation. */
  void loadMDFObjectProxies(MDFObject thisObject, String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies);

  /** Hints that the subtree below the root is about to be traversed. */
  void hintSubtreeTraverse(MDFObject root);
}
