package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's class StrategyHint.
 */
public class StrategyHint {
}
