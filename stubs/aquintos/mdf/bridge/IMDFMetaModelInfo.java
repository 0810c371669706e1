package aquintos.mdf.bridge;

import aquintos.utilities.Pair;

import java.util.Collection;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's metamodel-dependent information a bridge keeps (association ends,
 * opposite roles).
 */
public interface IMDFMetaModelInfo {

  /** The association ends of the metaclass, each paired with its opposite end. */
  Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass);

  /** The name of the role opposite to the given role of the object. */
  String getOppositeRelationName(MDFObject mdfObject, String relationName);
}
