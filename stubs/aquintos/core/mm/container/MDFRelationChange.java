package aquintos.core.mm.container;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's record of a changed relation of {@link #_source}: the relation end
 * {@link #_relationInfo} leads from the source to the old and the new opposite.
 */
public class MDFRelationChange<T> extends AbstractMDFModelChange<T> {

  public MDFRelationInfo _relationInfo;

  /** The role name of the relation end from the source to the opposite. */
  public String _oppositeRoleName;

  public MDFObject _oldOpposite;

  public MDFObject _newOpposite;

  public String _newOppositeUUID;

  /** The position in an ordered relation, negative if not applicable. */
  public int _position = -1;

  /** Whether this is an intermediate change of a larger one. */
  public boolean _intermediate;

  /**
   * @param relationInfo the relation end whose role name is the source's opposite role name
   */
  public MDFRelationChange(MDFObject source, MDFRelationInfo relationInfo) {
    _source = source;
    _relationInfo = relationInfo;
    _oppositeRoleName = relationInfo != null ? relationInfo.getOppositeRoleName() : null;
  }
}
