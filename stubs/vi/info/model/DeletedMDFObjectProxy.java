package vi.info.model;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's stand-in of a deleted model object in the information view: it keeps
 * the metaclass and the name the object had.
 */
public class DeletedMDFObjectProxy {

  private final MDFClass<?> _mdfClass;
  private final String _name;

  /** Takes the metaclass of the (still readable) object that is being deleted. */
  public DeletedMDFObjectProxy(MDFObject deletedObject, String name) {
    _mdfClass = deletedObject.mdfGetClass();
    _name = name;
  }

  public MDFClass<?> getMdfClass() {
    return _mdfClass;
  }

  @Override
  public String toString() {
    return _name;
  }
}
