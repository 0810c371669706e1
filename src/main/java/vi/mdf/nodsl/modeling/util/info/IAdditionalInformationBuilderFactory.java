package vi.mdf.nodsl.modeling.util.info;

import aquintos.log.artifactprinting.IInformationBuilder;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Factory service interface.
 * 
 * {@link #build(MDFObject)} is called for each created
 * {@link MDFObjectInformationBuilder} to enable additional information to be
 * printed on the {@link MDFObjectInformationBuilder#print()} output.
 *
 */
public interface IAdditionalInformationBuilderFactory {

	/**
	 * May return null. Null results are skipped and add no output.
	 */
	IInformationBuilder build(MDFObject object);

}
