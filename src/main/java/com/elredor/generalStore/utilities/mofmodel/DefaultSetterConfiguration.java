/*
 * Holds the target, feature, value and source that a setter reads, as a plain mutable holder with
 * no validation. Each getter returns null until its setter has been called, and
 * DefaultAttributeSetter reads only the target, feature and value.
 */
package com.elredor.generalStore.utilities.mofmodel;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

class DefaultSetterConfiguration implements MDFObjectUtil.ISetterConfiguration
{
    private MDFObject      _target;
    /**
     * _fature backs both getFeature and setFeature.
     */
    private MDFFeatureInfo _fature;
    private Object         _value;
    private MDFObject      _source;
    
    @Override
    public  MDFObject getSource()
    {
        return _source;
    }

    @Override
    public MDFObject getTarget()
    {
        return _target;
    }

    @Override
    public MDFFeatureInfo getFeature()
    {
        return _fature;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public void setSource(MDFObject source)
    {
        _source = source;
    }

    @Override
    public void setTarget(final MDFObject target)
    {
        _target = target;
    }

    @Override
    public void setFeature(final MDFFeatureInfo feature)
    {
        _fature = feature;
    }

    @Override
    public void setValue(final Object value)
    {
        _value = value;
    }

}
