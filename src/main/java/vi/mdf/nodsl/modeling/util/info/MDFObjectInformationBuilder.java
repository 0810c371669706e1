package vi.mdf.nodsl.modeling.util.info;

import aquintos.log.artifactprinting.IInformationBuilder;
import aquintos.utilities.service.MultiOptionalOSGiServiceUse;

import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * This class is used to print artifact informations like LogfileStringBuilder
 * but similar on both the Logfile output AND to consoles.
 * 
 * This means, it uses smallest characteristica that identify and dissect an
 * artifact.
 * 
 * Extensions can use it in three different ways:<br>
 * 1. There can be alterated (with or without additional informations) versions
 * or this OOB version.<br>
 * 2. Use it within the IAdditionalInformationBuilderFactory service. This is
 * the way of delivering additional informations without giving up good behavior
 * in both defined environments (Logfile and console Problem View).<br>
 * 3. Use the AdditionalInformationBuilder and provide it as an argument to
 * {@link #buildWithAdditionalBuilder(MDFObject, Collection)}
 * 
 */
public class MDFObjectInformationBuilder implements IInformationBuilder {

	/**
	 * Keeps the empty additional-builder list from the field initializer.
	 */
	protected MDFObjectInformationBuilder(MDFObject mdfObject) {
		_mdfObject = mdfObject;
	}

	/**
	 * The given collection is kept as is, replacing the initializer's empty list.
	 */
	protected MDFObjectInformationBuilder(MDFObject mdfObject, Collection<IInformationBuilder> additionalBuilders) {
		_mdfObject = mdfObject;
		_additionalBuilders = additionalBuilders;
	}

	private MDFObject _mdfObject;
	private String _uuid;
	private String _xmiid;
	private String _name;
	private String _type;
	private Collection<IInformationBuilder> _additionalBuilders = new ArrayList<>();

	private String _prefix = "--- ";
	private String _separator = System.lineSeparator();

	@Override
	public String print() {
		// Values are refreshed on every print. For a removed object the values from the last
		// update stay, which are null if it was never updated while alive.
		updateWithCurrentInformation();

		StringBuilder builder = new StringBuilder();
		builder.append(getPrefix() + "Type: " + _type).append(addSeparator());
		builder.append(getPrefix() + "UUID: " + _uuid).append(addSeparator());
		builder.append(getPrefix() + "XMIID: " + _xmiid).append(addSeparator());

		// The name line is optional. Type, UUID and XMIID lines are always written, even with null
		// values.
		if (_name != null && !_name.isEmpty()) {
			builder.append(getPrefix() + "Name: " + _name).append(addSeparator());
		}
		
		for(IInformationBuilder additionalBuilder: _additionalBuilders){
			String additionalString = additionalBuilder.print();
			if(additionalString != null && !additionalString.isEmpty()){
				// Each non-empty additional output gets one prefix and one separator.
				builder.append(getPrefix() + additionalString).append(addSeparator());
			}
		}

		return builder.toString();
	}

	private String getPrefix() {
		return _prefix;
	}

	private void updateWithCurrentInformation() {
		if (!isArtifactExisting()) {
			return;
		}

		_uuid = getUUID();
		_xmiid = getXMIID();
		_type = _mdfObject.mdfGetQualifiedType();
		_name = getName();
	}

	private boolean isArtifactExisting() {
		return !_mdfObject.refIsRemoved();
	}

	private String getName() {
		return _mdfObject.mdfGetName();
	}

	private String getXMIID() {
		return _mdfObject.getXMIID();
	}

	private String getUUID() {
		return _mdfObject.getUUID();
	}

	private String addSeparator() {
		return _separator;
	}

	public void setSeparator(String separator) {
		_separator = separator;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	/**
	 * Lombok rethrows checked exceptions from closing the service use without declaring them.
	 */
	@SneakyThrows
	private static Collection<IInformationBuilder> getAdditionalBuilders(MDFObject mdfObject) {
		Collection<IInformationBuilder> retVal = new ArrayList<>();
		try (MultiOptionalOSGiServiceUse<IAdditionalInformationBuilderFactory> serviceUse = 
				new MultiOptionalOSGiServiceUse<>(MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext(), IAdditionalInformationBuilderFactory.class)){
			// Each registered factory is asked. Null results are skipped, and the builders stay
			// usable after the service use is closed.
			for (IAdditionalInformationBuilderFactory factory : serviceUse.getServices()) {
				IInformationBuilder informationBuilder = factory.build(mdfObject);
				if (informationBuilder == null)
					continue;
				retVal.add(informationBuilder);
			}
		}
		return retVal;
	}
	
	/**
	 * Service lookup happens once per object, and the result follows the input order.
	 */
	public static Collection<IInformationBuilder> build(Collection<? extends MDFObject> mdfObjects){
		Collection<IInformationBuilder> informationBuilders = new ArrayList<>();
		
		for(MDFObject mdfObject: mdfObjects){
			MDFObjectInformationBuilder objectBuilder = MDFObjectInformationBuilder.build(mdfObject);
			informationBuilders.add(objectBuilder);
		}
		
		return informationBuilders;
	}

	public static MDFObjectInformationBuilder build(MDFObject mdfObject) {
		Collection<IInformationBuilder> additionalBuilders = getAdditionalBuilders(mdfObject);
		MDFObjectInformationBuilder retVal = buildWithAdditionalBuilder(mdfObject, additionalBuilders);
		// Captures the object's data now, so a later print after removal still shows it.
		retVal.updateWithCurrentInformation();
		return retVal;
	}

	
	/**
	 * Does not update. Values are first filled when print() is called.
	 */
	public static MDFObjectInformationBuilder buildWithAdditionalBuilder(MDFObject mdfObject, Collection<IInformationBuilder> additionalBuilders){
		return new MDFObjectInformationBuilder(mdfObject, additionalBuilders);
	}
	
}
