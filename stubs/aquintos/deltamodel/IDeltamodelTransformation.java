package aquintos.deltamodel;

/**
 * Stand-in for the host's type IDeltamodelTransformation.
 */
public interface IDeltamodelTransformation<T> {
}
