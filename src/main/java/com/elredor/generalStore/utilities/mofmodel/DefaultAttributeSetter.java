/*
 * Writes a configuration's value straight into the target's feature; the target is cast to
 * InternalMDFObject, so any other MDFObject type raises ClassCastException.
 */
package com.elredor.generalStore.utilities.mofmodel;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

class DefaultAttributeSetter
{
    public static void setAttribute(MDFObjectUtil.ISetterConfiguration configuration)
    {
        final MDFObject target = configuration.getTarget();
        final MDFFeatureInfo attribute = configuration.getFeature();
        final Object value = configuration.getValue();
        ((InternalMDFObject) target).mdfSetValueObject(attribute, value);
    }
}
