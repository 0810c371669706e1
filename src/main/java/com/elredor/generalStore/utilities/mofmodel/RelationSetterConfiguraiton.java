/*
 * Mutable, package-private holder of options for setting a relation. It adds to
 * DefaultSetterConfiguration the relation info of both ends, the source and target relation values
 * and three behaviour flags. Each member is a plain getter or setter with no checks, so a caller
 * fills the object before handing it on.
 */
package com.elredor.generalStore.utilities.mofmodel;

import ru.novosoft.mdf.impl.MDFRelationInfo;

final class RelationSetterConfiguraiton extends DefaultSetterConfiguration {
    private MDFRelationInfo _relationInfo;
    private Object _targetRelation;
    private Object _sourceRelation;
    /**
     * The three flags default to false and the object fields to null until their setters are
     * called.
     */
    private boolean _isCheckForTargetType;
    private boolean _isDeleteSourceUpperBounds;
    private boolean _isOverwriteNotMultiRelation;
    private MDFRelationInfo _targetRelationInfo;

    void setRelationInfo( MDFRelationInfo relationInfo ) {
        this._relationInfo = relationInfo;
    }

    MDFRelationInfo getRelationInfo() {
        return this._relationInfo;
    }

    void setTargetRelationInfo( MDFRelationInfo targetRelationInfo ) {
        this._targetRelationInfo = targetRelationInfo;
    }

    MDFRelationInfo getTargetRelationInfo() {
        return this._targetRelationInfo;
    }

    void setTargetRelation( Object targetRelation ) {
        this._targetRelation = targetRelation;
    }

    Object getTargetRelation() {
        return this._targetRelation;
    }

    void setSourceRelation( Object sourceRelation ) {
        this._sourceRelation = sourceRelation;
    }

    Object getSourceRelation() {
        return this._sourceRelation;
    }

    void setCheckForTargetType( boolean checkForTargetType ) {
        this._isCheckForTargetType = checkForTargetType;
    }

    boolean isCheckForTargetType() {
        return this._isCheckForTargetType;
    }

    /**
     * The setter name is singular, while the matching getter is isDeleteSourceUpperBounds, plural.
     */
    void setDeleteSourceUpperBound( boolean deleteSourceUpperBounds ) {
        this._isDeleteSourceUpperBounds = deleteSourceUpperBounds;
    }

    boolean isDeleteSourceUpperBounds() {
        return this._isDeleteSourceUpperBounds;
    }

    void setOverwriteNotMultiRelation( boolean overwriteNotMultiRelation ) {
        this._isOverwriteNotMultiRelation = overwriteNotMultiRelation;
    }

    boolean isOverwriteNotMultiRelation() {
        return this._isOverwriteNotMultiRelation;
    }
}
