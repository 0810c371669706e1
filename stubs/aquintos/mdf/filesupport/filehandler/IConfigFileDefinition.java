package aquintos.mdf.filesupport.filehandler;

/**
 * Stand-in for the host's type IConfigFileDefinition.
 */
public interface IConfigFileDefinition {
}
