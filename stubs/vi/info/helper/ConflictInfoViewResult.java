package vi.info.helper;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's record of one conflict to be shown in the information view: a message,
 * the object in conflict and the objects related to the conflict.
 */
public class ConflictInfoViewResult {

  private final String _message;
  private final MDFObject _object;
  private final Set<MDFObject> _relatedObjects;

  public ConflictInfoViewResult(String message, MDFObject object, Set<MDFObject> relatedObjects) {
    _message = message;
    _object = object;
    _relatedObjects = relatedObjects;
  }

  @Override
  public String toString() {
    return _message + ": " + _object + " " + _relatedObjects;
  }
}
