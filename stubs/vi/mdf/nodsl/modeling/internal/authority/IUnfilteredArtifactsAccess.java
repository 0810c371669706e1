package vi.mdf.nodsl.modeling.internal.authority;

/**
 * Stand-in for the host's type IUnfilteredArtifactsAccess.
 */
public interface IUnfilteredArtifactsAccess {
}
