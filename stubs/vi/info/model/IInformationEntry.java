package vi.info.model;

/**
 * Stand-in for the host's entry of the information view: a node of an information tree that may
 * hold sub entries and detail pages (see IMDFInfoModelFactory).
 */
public interface IInformationEntry {
}
