/*
 * Compares the composed UUIDs of two objects part by part, using helpers from the parser wrapper
 * and the composed-UUID utility.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import aquintos.uuid.ComposedUUIDUtil;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;

public class ComposedUUIDUtilMDF
{
	public static boolean isSameRevision(MDFObject mdfObject1, MDFObject mdfObject2)
	{
		String revision1 = ComposedUUIDParserMDF.extractRevision(mdfObject1);
	  	String revision2 = ComposedUUIDParserMDF.extractRevision(mdfObject2);
		// Objects.equals treats two null revisions as the same.
		if(Objects.equals(revision1, revision2))
		{
			return true;
		}
		return false;
	}
	
	public static boolean isObjectUUIDDifferent(MDFObject mdfObject1, MDFObject mdfObject2)
	{
		boolean objectUUIDChanged = ComposedUUIDUtil.isObjectUUIDChanged(mdfObject1.getUUID(), mdfObject2.getUUID());
		return objectUUIDChanged;
	}
	
	public static boolean isBranchUUIDDifferent(MDFObject mdfObject1, MDFObject mdfObject2)
	{
		// The result is the negation of the utility's isSameBranch check.
		boolean branchUUIDChanged = !ComposedUUIDUtil.isSameBranch(mdfObject1.getUUID(), mdfObject2.getUUID());
		return branchUUIDChanged;
	}
	
	public static boolean isRelativeRevision(MDFObject mdfObject)
	{
		return ComposedUUIDUtil.isRelativeRevision(mdfObject.getUUID());
	}	

}
