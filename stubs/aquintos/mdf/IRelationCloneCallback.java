package aquintos.mdf;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's callback that decides whether an external relation is cloned.
 */
public interface IRelationCloneCallback {

  boolean cloneExternalRelation(MDFObject source, MDFObject target, String associationRoleName);
}
