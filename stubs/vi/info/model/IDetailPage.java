package vi.info.model;

/**
 * Stand-in for the host's type IDetailPage.
 */
public interface IDetailPage {
}
