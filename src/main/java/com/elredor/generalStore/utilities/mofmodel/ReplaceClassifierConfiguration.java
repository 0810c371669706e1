package com.elredor.generalStore.utilities.mofmodel;

import aquintos.utilities.Pair;

import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

/**
 * Keeps all data needed for transformation.
 *
 * @param <C> type of new metaclass
 */
public class ReplaceClassifierConfiguration<C> {

	/** source element whose metaclass will be replaced */
	private MDFObject _sourceElement;
	
	/** new mof metaclass of source element */
	private C _newClassifier;
	
	/**
	 * reattach target element to composite parent of source element 
	 * if creation of new element is necessary
	 */
	private boolean _reattachToParent;
	
	/** if true all references of element will be consistently changed */
	private boolean _changeAllReuses;
	
	/** object creator knows how to create new target object */
	private IMDFObjectCreatorReplaceClassifier<C> _objectCreator;

	/** map of replacements to new parent */
	private Map<MDFObject, Pair<String, MDFObject>> _replacementToNewParent;
	
	/** source parent composite-> children composites should be transferred to parent */
	private boolean _preserveChildren;
	
	/** featureInfo mapping source featureInfo -> target distinct featureinfo  */
	private Map<MDFFeatureInfo, MDFFeatureInfo> _featureInfosMapping;
	
	/** names of relations to source feature info that should not be transferred */
	private Set<String> _namesOfRelationsToIgnore;
	
	/**
	 * @return source element
	 */
	public MDFObject getSourceElement() {
		// No field has a default value. References start null and flags start false, and nothing
		// here checks that they were set before use.
		return _sourceElement;
	}

	/**
	 * @param sourceElement set source element whose metaclass will be replaced
	 */
	public void setSourceElement(final MDFObject sourceElement) {
		// The value is stored as given, and null is accepted.
		_sourceElement = sourceElement;
	}

	/**
	 * @return new metaclass
	 */
	public C getNewClassifier() {
		return _newClassifier;
	}

	/**
	 * @param newClassifier set new metaclass
	 */
	public void setNewClassifier(final C newClassifier) {
		_newClassifier = newClassifier;
	}

	/**
	 * @return should target element be reattached if newly created
	 */
	public boolean isReattachToParent() {
		// This is false unless it was explicitly set.
		return _reattachToParent;
	}

	/**
	 * @param reattachToParent set reattach element to parent
	 */
	public void setReattachToParent(final boolean reattachToParent) {
		_reattachToParent = reattachToParent;
	}

	/**
	 * @return should all reuses of element be changed
	 */
	public boolean isChangeAllReuses() {
		return _changeAllReuses;
	}

	/**
	 * @param changeAllReuses set "change all reuses"
	 */
	public void setChangeAllReuses(final boolean changeAllReuses) {
		_changeAllReuses = changeAllReuses;
	}

	/**
	 * @return object creator
	 */
	public IMDFObjectCreatorReplaceClassifier<C> getObjectCreator() {
		return _objectCreator;
	}

	/**
	 * @param objectCreator new object creator
	 */
	public void setObjectCreator(
			final IMDFObjectCreatorReplaceClassifier<C> objectCreator) {
		_objectCreator = objectCreator;
	}

	/**
	 * @return replacements to parent
	 */
	public Map<MDFObject, Pair<String, MDFObject>> getReplacementToNewParent() {
		// This returns the stored map itself, so the caller and this configuration share one
		// instance.
		return _replacementToNewParent;
	}

	/**
	 * @param replacementToNewParent map includes replacements to new parent
	 */
	public void setReplacementToNewParent(
			final Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) {
		// The map is kept by reference, not copied, so later changes made by the caller are
		// visible here.
		_replacementToNewParent = replacementToNewParent;
	}

	/**
	 * @return should children of source be preserved
	 */
	public boolean isPreserveChildren() {
		// This is false unless it was explicitly set.
		return _preserveChildren;
	}

	/**
	 * @param preserveChildren should children of source be preserved
	 */
	public void setPreserveChildren(final boolean preserveChildren) {
		_preserveChildren = preserveChildren;
	}

	/**
	 * @return featureinfos mapping
	 */
	public Map<MDFFeatureInfo, MDFFeatureInfo> getFeatureInfosMapping() {
		// This is null, not an empty map, until a mapping is set.
		return _featureInfosMapping;
	}

	/**
	 * @param featureInfosMapping map of featureinfos with key of original model
	 * and value of key in new model
	 */
	public void setFeatureInfosMapping(
			final Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) {
		// The map is kept by reference, not copied, so later changes made by the caller are
		// visible here.
		_featureInfosMapping = featureInfosMapping;
	}

	/**
	 * @return names of relations to source feature info that should not be transferred
	 */
	public Set<String> getNamesOfRelationsToIgnore() {
		// This is null, not an empty set, when it was never set.
		return _namesOfRelationsToIgnore;
	}

	/**
	 * @param namesOfRelationsToIgnore set names of relations that should not be transferred.
	 */
	public void setNamesOfRelationsToIgnore(
			final Set<String> namesOfRelationsToIgnore) {
		// The set is kept by reference, not copied, so later changes made by the caller are
		// visible here.
		_namesOfRelationsToIgnore = namesOfRelationsToIgnore;
	}
}
