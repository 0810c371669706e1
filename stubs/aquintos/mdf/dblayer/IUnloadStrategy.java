package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's type IUnloadStrategy.
 */
public interface IUnloadStrategy {
}
