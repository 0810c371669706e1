package com.elredor.generalStore.utilities.mofmodel;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/** Configuration used by the {@link ExternalRelationCopier} when copying external relations.
 * */
public class ExternalRelationCopierConfiguration {

	/** <p>
	 * A set of objects which are regarded as targets only for copying external relations.
	 * Copying external relations for this copy environment are restricted to these objects.</p>
	 * <p>
	 * Note: This filter is not used when searching for the relations to be copied
	 * but is only used for filtering the MDFObjects that shall be updated the external
	 * relations. The filter might be not sufficient if the target matches the filter but isn't desired.
	 * Use {@link #_copyAllRelation} to avoid that problem. On the other hand setting this filter makes
	 * the search for a target faster.</p>
	 * <p>
	 * This set can be <code>null</code></p>
	 * */
	private Set<MDFObject>        _relationEndRestriction;

	/** If <code>true</code> <b>all</b> external relations will be copied not only those that
    * match the filter set by {@link #setRelationEndRestriction(Set)}. The {@link #_relationEndRestriction} set is then
    * only used for filtering the targets not for searching the targets. This setting can be used to avoid problems
    * if a external relation's target matches the target filter (but is otherwise not desired). All external relations
    * (independent of their target) will copied under that scenario. Default: <code>false</code>
    * */
	private boolean               _copyAllRelation;

	/** When overwriting existing relations this attribute specifies if this is allowed for not
	 * multiple (to 1 or 0..1) relations.
	 * 
	 * Default: <code>false</code>
	 * */
	private boolean               _overwriteNotMultiRelation;
	
   /** This flag marks if during copying of external and target relations all relation where the types of the
    * endpoints are {@link ITypeOfRelation.Type#REUSES} are overwritten.
    * 
    * Default: <code>false</code>
    */
   private boolean _overwriteTargetMultipleTypeOfReuses;
	
	/**
	 * Keeps the older three-argument form working; overwriting to-many REUSES relations stays off,
	 * matching the documented default.
	 */
	public ExternalRelationCopierConfiguration(Set<MDFObject> relationEndRestriction, boolean copyAllRelation, boolean overwriteNotMultiRelation) {
	   this(relationEndRestriction, copyAllRelation, overwriteNotMultiRelation, false);
	}
	public ExternalRelationCopierConfiguration(Set<MDFObject> relationEndRestriction, boolean copyAllRelation, boolean overwriteNotMultiRelation,
	      boolean overwriteTargetMultipleTypeOfReuses) {
      super();
      // The set is stored by reference, so later changes by the caller to that set are seen here.
      // Null means no target restriction.
      _relationEndRestriction = relationEndRestriction;
      _copyAllRelation = copyAllRelation;
      _overwriteNotMultiRelation = overwriteNotMultiRelation;
      _overwriteTargetMultipleTypeOfReuses = overwriteTargetMultipleTypeOfReuses;
   }
   public Set<MDFObject> getRelationEndRestriction() {
      return _relationEndRestriction;
   }
   /**
    * May be null to drop the restriction. With copy-all off, this set also narrows which relations
    * are searched, not only which targets are updated.
    */
   public void setRelationEndRestriction(Set<MDFObject> relationEndRestriction) {
      _relationEndRestriction = relationEndRestriction;
   }
   public boolean isCopyAllRelation() {
      return _copyAllRelation;
   }
   /**
    * True widens the search to every external relation; the restriction set then only filters
    * which targets get updated.
    */
   public void setCopyAllRelation(boolean copyAllRelation) {
      _copyAllRelation = copyAllRelation;
   }
   public boolean isOverwriteNotMultiRelation() {
      return _overwriteNotMultiRelation;
   }
   /**
    * Governs only to-1 and 0..1 relations; to-many relations are not affected by this flag.
    */
   public void setOverwriteNotMultiRelation(boolean overwriteNotMultiRelation) {
      _overwriteNotMultiRelation = overwriteNotMultiRelation;
   }
   public boolean isOverwriteTargetMultipleTypeOfReuses() {
      return _overwriteTargetMultipleTypeOfReuses;
   }
   public void setOverwriteTargetMultipleTypeOfReuses(boolean overwriteTargetMultipleTypeOfReuses) {
      _overwriteTargetMultipleTypeOfReuses = overwriteTargetMultipleTypeOfReuses;
   }
}
