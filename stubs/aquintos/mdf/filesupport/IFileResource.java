package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's type IFileResource.
 */
public interface IFileResource {
}
