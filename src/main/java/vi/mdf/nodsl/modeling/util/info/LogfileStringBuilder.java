/*
 * Turns UUIDs, or ready-made information builders, into one log block. Each UUID is looked up in
 * the outermost package and wrapped in a builder, and buildLogfileString numbers every builder's
 * print output and joins them.
 */
package vi.mdf.nodsl.modeling.util.info;

import aquintos.log.artifactprinting.IInformationBuilder;
import aquintos.log.artifactprinting.UUIDInformationBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * This class is used to print the most useful information in a useful format of
 * collections of artifacts.
 * 
 * Use this for logs and data integrity problems where you only have UUIDs.
 */
public class LogfileStringBuilder {

	public static String getLogfileString(Collection<String> objectUUIDs, MDFOutermostPackage outermostPackage) {
		List<IInformationBuilder> informationBuilders = new ArrayList<>();
		
		for(String uuid: objectUUIDs){
			MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
			
			IInformationBuilder informationBuilder;
			// UUIDs that the package cannot resolve still get an entry, printed from the bare
			// UUID, so the n in "Artifact i of n" always equals the number of input UUIDs.
			if(mdfObject != null){
				informationBuilder = MDFObjectInformationBuilder.build(mdfObject);
			}
			else{
				informationBuilder = UUIDInformationBuilder.build(uuid);
			}
			
			informationBuilders.add(informationBuilder);
		}
		
		return buildLogfileString(informationBuilders);
	}

	public static String buildLogfileString(Collection<IInformationBuilder> informationBuilders) {
		StringBuilder builder = new StringBuilder();
		builder.append(System.lineSeparator());

		int i = 1;
		for (IInformationBuilder informationBuilder : informationBuilders) {
			builder.append("Artifact " + i + " of " + informationBuilders.size() + ":");
			builder.append(System.lineSeparator());
			
			String print = informationBuilder.print();
			builder.append(print);
			
			// Dash lines go only between entries: three builders give two dash lines, and an empty
			// collection yields just a line separator followed by the asterisk line.
			if (i < informationBuilders.size()) {
				builder.append("------------------------------------------------").append(System.lineSeparator());
			}
			i++;
		}

		builder.append("***********************************************");
		return builder.toString();
	}

}
