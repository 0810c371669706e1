package vi.mdf.nodsl.modeling.structuredtypeof;

/**
 * Stand-in for the host's type ISTOUpdater.
 */
public interface ISTOUpdater {
}
