package aquintos.deltamodel;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.utilities.Pair;

/**
 * Stand-in for the host's delta model transformation: converts the changes a delta model recorded
 * to a binary delta, and merges (reverts) a binary delta into a model. {@code T} is the type of
 * the delta model.
 */
public interface IDeltamodelTransformation<T> {

  /**
   * A relation of an object of a binary delta whose target exists neither in the delta nor in the
   * model it is to be merged into. Equal by all fields.
   */
  class OpenAssociationInfo {

    public String _sourceClassName;

    public String _sourceName;

    public String _sourceXmiid;

    public String _sourceUuid;

    public String _targetXmiid;

    public String _targetUuid;

    /** The revision of the target, -1 if unknown. */
    public long _targetRevisionId = -1L;

    public String _targetRoleName;

    /** Whether the target end is a type-of (or forced) association end. */
    public boolean _typeOfEnd;

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || obj.getClass() != getClass()) {
        return false;
      }
      OpenAssociationInfo other = (OpenAssociationInfo) obj;
      return _targetRevisionId == other._targetRevisionId && _typeOfEnd == other._typeOfEnd
          && Objects.equals(_sourceClassName, other._sourceClassName)
          && Objects.equals(_sourceName, other._sourceName)
          && Objects.equals(_sourceXmiid, other._sourceXmiid)
          && Objects.equals(_sourceUuid, other._sourceUuid)
          && Objects.equals(_targetXmiid, other._targetXmiid)
          && Objects.equals(_targetUuid, other._targetUuid)
          && Objects.equals(_targetRoleName, other._targetRoleName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(_sourceClassName, _sourceName, _sourceXmiid, _sourceUuid, _targetXmiid,
          _targetUuid, _targetRevisionId, _targetRoleName, _typeOfEnd);
    }

    @Override
    public String toString() {
      return _sourceClassName + " " + _sourceXmiid + " --" + _targetRoleName + "--> "
          + _targetXmiid;
    }
  }

  /**
   * Writes the changes the delta model recorded, with the objects of the outermost package they
   * concern, into the binary model wrapper.
   */
  IStatus convert(IDeltaModel deltaModel, IOutermostPackage<?> outermostPackage,
      IBinaryModelWrapper modelWrapper);

  /**
   * @return the relations of the binary delta whose targets exist neither in the delta nor in the
   *         outermost package
   */
  Collection<OpenAssociationInfo> analyseExternalRelations(BinaryModelWrapper binaryDeltaModel,
      IOutermostPackage<?> outermostPackage);

  /**
   * Merges the binary delta into the outermost package.
   *
   * @param missingXMIIDEndPointsToExistingUUID relation ends missing in the model (by XMI ID)
   *        mapped to the UUIDs of existing objects to use instead
   * @param typeUUIDOfRootSrcObjectToXMIIDOfNewParent the type UUID of the delta's root object and
   *        the XMI ID of the parent to attach it to, or null
   */
  DeltaModelMergeResult<T> revert(IProgressMonitor monitor, IBinaryModelWrapper modelWrapper,
      IOutermostPackage<?> outermostPackage, Map<String, String> missingXMIIDEndPointsToExistingUUID,
      Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent);
}
