/*
 * Static helpers that take an object's UUID string and pass it to the composed-UUID parser or
 * utility. This lets callers work with MDFObject values instead of strings, and each helper reads
 * getUUID once per call.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.ComposedUUIDUtil;

import ru.novosoft.mdf.ext.MDFObject;

public class ComposedUUIDParserMDF
{

	public static ComposedUUID parseComposedUUID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
	}

	public static String extractObjectUUID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractObjectUUID(mdfObject.getUUID());
	}

	public static String extractContextUUID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractContextUUID(mdfObject.getUUID());
	}

	public static String extractBranchUUID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractBranchUUID(mdfObject.getUUID());
	}

	public static String extractVersionID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractVersionID(mdfObject.getUUID());
	}

	public static String extractContextlessID(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractContextlessID(mdfObject.getUUID());
	}

	public static String extractRevision(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractRevision(mdfObject.getUUID());
	}

	public static long extractRevisionAsNumber(MDFObject mdfObject)
	{
		return ComposedUUIDParser.extractRevisionAsNumber(mdfObject.getUUID());
	}

	public static long extractLRS(MDFObject mdfObject)
	{
		// This delegates to the parser's extractLocalReuseSequence, whose name differs from this
		// method's.
		return ComposedUUIDParser.extractLocalReuseSequence(mdfObject.getUUID());
	}

	public static boolean isRelativeRevision(MDFObject mdfObject)
	{
		// The same call is made by ComposedUUIDUtilMDF.isRelativeRevision.
		return ComposedUUIDUtil.isRelativeRevision(mdfObject.getUUID());
	}

}
