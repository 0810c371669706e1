package aquintos.core.mm.container;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's model change: the record of one change of the model that model change
 * visitors are told about, with flags saying what caused it. {@code T} is the type of the
 * triggering container.
 */
public abstract class AbstractMDFModelChange<T> {

  /** The changed object. */
  public MDFObject _source;

  /** The UUID of the changed object. */
  public String _uuid;

  public boolean _causedByMerging;

  public boolean _causedByUndo;

  public boolean _causedByRedo;

  public boolean _causedByDynamicLoad;

  public boolean _causedByDynamicUnload;

  /** Whether the access check was disabled while the change was made. */
  public boolean _disabledCheckAccess;

  /** Whether the change was made on a read-only object (e.g. while loading it). */
  public boolean _readOnlyChange;

  public boolean isReadOnlyChange() {
    return _readOnlyChange;
  }
}
