package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a context UUID mapped to a replacement context UUID.
 */
public class MDFContextMappingChange<T> extends AbstractMDFModelChange<T> {

  public String _originalContextUuid;

  public String _mappedContextUuid;
}
