/*
 * Narrows the generic export filter to MDF objects, so meta classes, attributes and references are
 * tested against their MDF meta elements when deciding what is filtered.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.modelbridge.io.IModelExportFilter;

import ru.novosoft.mdf.ext.MDFObject;

public interface IXMIMDFModelFilter extends IModelExportFilter<MDFObject>
{
	@Override
	public boolean isMetaClassFiltered(MDFObject theMetaClass);


	@Override
	public boolean isMetaAttributeFiltered(String theAttributeName, MDFObject theMetaClassAttribute);


	@Override
	public boolean isMetaReferenceFiltered(String theReferenceName, MDFObject theMetaClassReference);
}
