package vi.info.model;

/**
 * Stand-in for the host's information: the top entry of one information tree posted to the
 * information view.
 */
public interface IInformation extends IInformationEntry {
}
