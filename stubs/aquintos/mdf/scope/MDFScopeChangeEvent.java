package aquintos.mdf.scope;

/**
 * Stand-in for the host's class MDFScopeChangeEvent.
 */
public class MDFScopeChangeEvent {

  public enum MDFScopeChangeEventType {
  }
}
