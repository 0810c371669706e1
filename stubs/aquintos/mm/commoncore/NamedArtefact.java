package aquintos.mm.commoncore;

/**
 * Stand-in for the host's type NamedArtefact.
 */
public interface NamedArtefact {
}
