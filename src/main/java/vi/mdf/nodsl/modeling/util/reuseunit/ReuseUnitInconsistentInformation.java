/*
 * Collects the results of reuse unit consistency checks into nine separate lists, one per kind of
 * finding, which Gson maps to JSON keys given by @SerializedName. Checkers fill the lists through
 * add methods, some of which turn checker result holders into ReuseUnitConsistencyError objects;
 * readers get unmodifiable views. getAllErrorUUIDs merges every category into one set of reuse
 * unit UUIDs, and logErrors writes the text of each finding to the error log. The lists are plain
 * ArrayLists with no synchronization.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.log.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFReuseUnit;

public class ReuseUnitInconsistentInformation {

	public static final String CORE_CHILD_WITH_PROPAGATED_PARENT_ASSET_STRUCTURE_ERRORS = "coreChildWithPropagatedCoreParentAssetStructureErrors";
	public static final String PARENT_OF_PROPAGATED_ASSET_STRUCTURE_ERRORS = "parentOfPropagatedAssetStructureErrors";
	public static final String CHECKIN_STATE_ERRORS = "checkinStateErrors";
	public static final String HIERARCHY_ERRORS = "hierarchyErrors";
	public static final String REUSE_UNITS_WITH_TO_INTEGRATE_ARTIFACTS = "reuseUnitsWithToIntegrateArtifacts";
	public static final String STO_TYPE_ERRORS = "stoTypeErrors";
	public static final String STO_ROOT_ERRORS = "stoRootErrors";
	public static final String RU_WITHOUT_TRACE = "ruWithoutTrace";
	public static final String CORE_BOUNDARY_IN_IMPORT_PACKAGE = "cbInImportPackage";
	/**
	 * The annotation values are literals rather than the constants above, so renaming a key means
	 * changing both places.
	 */
	@SerializedName("stoTypeErrors")
	private List<ReuseUnitConsistencyError> _stoTypeErrors;

	@SerializedName("stoRootErrors")
	private List<ReuseUnitConsistencyError> _stoRootErrors;

	@SerializedName("reuseUnitsWithToIntegrateArtifacts")
	private List<ReuseUnitWithToIntegrateArtifactsError> _reuseUnitsWithToIntegrateArtifacts;

	@SerializedName("hierarchyErrors")
	private List<MDFReuseUnitHierarchyError> _hierarchyErrors;

	@SerializedName("checkinStateErrors")
	private List<ReuseUnitConsistencyError> _checkinStateErrors;

	@SerializedName("parentOfPropagatedAssetStructureErrors")
	private List<ReuseUnitConsistencyError> _parentOfPropagatedAssetStructureErrors;

	@SerializedName("coreChildWithPropagatedCoreParentAssetStructureErrors")
	private List<ReuseUnitConsistencyError> _coreChildWithPropagatedCoreParentAssetStructureErrors;

	/**
	 * Unlike the other categories, this one stores bare reuse units with no artifact or error
	 * object.
	 */
	@SerializedName("ruWithoutTrace")
	private List<MDFReuseUnit> _ruWithoutTrace;

	@SerializedName("cbInImportPackage")
	private List<ReuseUnitConsistencyError> _cbInImportPackageErrors;

	/**
	 * Every list starts empty, so the getters, getAllErrorUUIDs and logErrors can iterate without
	 * null checks.
	 */
	public ReuseUnitInconsistentInformation() {
		_stoTypeErrors = new ArrayList<>();
		_stoRootErrors = new ArrayList<>();
		_reuseUnitsWithToIntegrateArtifacts = new ArrayList<>();
		_hierarchyErrors = new ArrayList<>();
		_checkinStateErrors = new ArrayList<>();
		_parentOfPropagatedAssetStructureErrors = new ArrayList<>();
		_coreChildWithPropagatedCoreParentAssetStructureErrors = new ArrayList<>();
		_ruWithoutTrace = new ArrayList<>();
		_cbInImportPackageErrors = new ArrayList<>();
	}

	/**
	 * The getters return read-only live views, so findings added later show up in a view already
	 * handed out.
	 */
	public Collection<ReuseUnitConsistencyError> getStoTypeInconsistencies() {
		return Collections.unmodifiableList(_stoTypeErrors);
	}

	/**
	 * Each holder's asset is cast to MDFReuseUnit and must be one, or the cast throws
	 * ClassCastException; duplicate findings are appended as they are.
	 */
	public void addAllStoTypeInconsistencies(Collection<MDFReuseUnitSTOCheckerResult.InformationHolder> stoTypeInconsistencies) {
		for (MDFReuseUnitSTOCheckerResult.InformationHolder informationHolder : stoTypeInconsistencies) {
			_stoTypeErrors.add(new ReuseUnitConsistencyError((MDFReuseUnit) informationHolder.getAsset(), informationHolder.getArtifact(), informationHolder.getErrorObject()));
		}
	}

	public void addReuseUnitWithoutTrace(MDFReuseUnit reuseUnitWithoutTrace) {
		_ruWithoutTrace.add(reuseUnitWithoutTrace);
	}

	public Collection<MDFReuseUnit> getReuseUnitsWithoutTrace() {
		return Collections.unmodifiableList(_ruWithoutTrace);
	}

	public Collection<ReuseUnitConsistencyError> getStoRootInconsistencies() {
		return Collections.unmodifiableList(_stoRootErrors);
	}

	public void addAllStoRootInconsistencies(Collection<MDFReuseUnitSTOCheckerResult.InformationHolder> stoRootInconsistencies) {
		for (MDFReuseUnitSTOCheckerResult.InformationHolder informationHolder : stoRootInconsistencies) {
			_stoRootErrors.add(new ReuseUnitConsistencyError((MDFReuseUnit) informationHolder.getAsset(), informationHolder.getArtifact(), informationHolder.getErrorObject()));
		}
	}

	public Collection<ReuseUnitWithToIntegrateArtifactsError> getReuseUnitsWithToIntegrateArtifacts() {
		return Collections.unmodifiableList(_reuseUnitsWithToIntegrateArtifacts);
	}

	public void addAllReuseUnitsWithToIntegrateArtifacts(Collection<ReuseUnitWithToIntegrateArtifactsError> reuseUnitsWithToIntegrateArtifacts) {
		_reuseUnitsWithToIntegrateArtifacts.addAll(reuseUnitsWithToIntegrateArtifacts);
	}

	public void addReuseUnitsWithToIntegrateArtifacts(ReuseUnitWithToIntegrateArtifactsError reuseUnitsWithToIntegrateArtifacts) {
		_reuseUnitsWithToIntegrateArtifacts.add(reuseUnitsWithToIntegrateArtifacts);
	}

	public Collection<MDFReuseUnitHierarchyError> getHierarchyInconsistencies() {
		return Collections.unmodifiableList(_hierarchyErrors);
	}

	/**
	 * Adds every hierarchy error of the given summarization, not a single one.
	 */
	public void addHierarchyInconsistency(IMDFReuseUnitSummarization reuseUnitSummarization) {
		_hierarchyErrors.addAll(reuseUnitSummarization.getHierarchyErrors());
	}

	public Collection<ReuseUnitConsistencyError> getCheckinStateErrors() {
		return Collections.unmodifiableList(_checkinStateErrors);
	}

	/**
	 * A set input carries no duplicates of its own, but entries equal to ones already stored are
	 * still appended.
	 */
	public void addAllCheckinStateErrors(Set<ReuseUnitConsistencyError> checkinStateErrors) {
		_checkinStateErrors.addAll(checkinStateErrors);
	}

	public void addCheckinStateError(ReuseUnitConsistencyError checkinStateError) {
		_checkinStateErrors.add(checkinStateError);
	}

	public void addCBInImportPackageError(ReuseUnitConsistencyError cbInImportPackageError) {
		_cbInImportPackageErrors.add(cbInImportPackageError);
	}

	public Collection<ReuseUnitConsistencyError> getCBInImportPackageErrors() {
		return Collections.unmodifiableList(_cbInImportPackageErrors);
	}

	public Collection<ReuseUnitConsistencyError> getParentOfPropagatedAssetStructureErrors() {
		return Collections.unmodifiableList(_parentOfPropagatedAssetStructureErrors);
	}

	/**
	 * Only this category skips entries already present, using ReuseUnitConsistencyError.equals;
	 * adding [a, b, a] when a is stored adds only b. The contains check scans the whole list for
	 * each entry.
	 */
	public void addAllParentOfPropagatedAssetStructureErrors(Collection<ReuseUnitConsistencyError> parentOfPropagatedAssetStructureErrors) {
		for (ReuseUnitConsistencyError reuseUnitConsistencyError : parentOfPropagatedAssetStructureErrors) {
			if (!_parentOfPropagatedAssetStructureErrors.contains(reuseUnitConsistencyError)) {
				_parentOfPropagatedAssetStructureErrors.add(reuseUnitConsistencyError);
			}
		}
	}

	public Collection<ReuseUnitConsistencyError> getCoreChildWithPropagatedCoreParentAssetStructureInconsistencies() {
		return Collections.unmodifiableList(_coreChildWithPropagatedCoreParentAssetStructureErrors);
	}

	public void addAllCoreChildWithPropagatedCoreParentAssetStructureInconsistencies(
		Collection<ReuseUnitConsistencyError> coreChildWithPropagatedCoreParentAssetStructureErrors) {
		// No duplicate filtering here, unlike the parent-of-propagated category.
		_coreChildWithPropagatedCoreParentAssetStructureErrors.addAll(coreChildWithPropagatedCoreParentAssetStructureErrors);
	}

	/**
	 * Returns a new modifiable HashSet with no defined order, so a unit reported in several
	 * categories appears once; a unit with both a check-in error and an STO root error yields one
	 * UUID.
	 */
	public Collection<String> getAllErrorUUIDs() {
		Set<String> allErrorUUids = new HashSet<>();

		for (ReuseUnitConsistencyError reuseUnitConsistencyError : _checkinStateErrors) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		for (MDFReuseUnitHierarchyError hierarchyError : _hierarchyErrors) {
			// A hierarchy error contributes the UUIDs of all reuse units from its parent wrapper's
			// getCReuseUnits, not one unit.
			for (MDFReuseUnit reuseUnit : hierarchyError.getParentReuseUnitWrapper().getCReuseUnits()) {
				allErrorUUids.add(reuseUnit.getUUID());
			}

		}

		for (ReuseUnitConsistencyError reuseUnitConsistencyError : _parentOfPropagatedAssetStructureErrors) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		for (ReuseUnitWithToIntegrateArtifactsError reuseUnitConsistencyError : _reuseUnitsWithToIntegrateArtifacts) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		for (ReuseUnitConsistencyError reuseUnitConsistencyError : _stoRootErrors) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		for (ReuseUnitConsistencyError reuseUnitConsistencyError : _stoTypeErrors) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		for (ReuseUnitConsistencyError reuseUnitConsistencyError : _coreChildWithPropagatedCoreParentAssetStructureErrors) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		for (MDFReuseUnit reuseUnit : _ruWithoutTrace) {
			allErrorUUids.add(reuseUnit.getUUID());
		}

		for (ReuseUnitConsistencyError reuseUnitConsistencyError : _cbInImportPackageErrors) {
			allErrorUUids.add(reuseUnitConsistencyError.getReuseUnit().getUUID());
		}

		return allErrorUUids;
	}

	/**
	 * Logs eight of the nine categories, in an order that differs from the field order; units
	 * without trace appear only in getAllErrorUUIDs and their getter.
	 */
	public void logErrors() {
		for (MDFReuseUnitHierarchyError error : getHierarchyInconsistencies()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitConsistencyError error : getStoTypeInconsistencies()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitConsistencyError error : getStoRootInconsistencies()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitConsistencyError error : getParentOfPropagatedAssetStructureErrors()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitWithToIntegrateArtifactsError error : getReuseUnitsWithToIntegrateArtifacts()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitConsistencyError error : getCheckinStateErrors()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitConsistencyError error : getCoreChildWithPropagatedCoreParentAssetStructureInconsistencies()) {
			Log.errorMessage(error.toString());
		}
		for (ReuseUnitConsistencyError error : getCBInImportPackageErrors()) {
			Log.errorMessage(error.toString());
		}

	}

}
