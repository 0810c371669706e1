package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Utility class used during a deltamodel replace transformation
 *
 */
public class MDFDeltaModelReplaceUtility
{

	public static MDFObject getRoot(MDFOutermostPackage outermostPackage)
	{
		Set<MDFObject> roots = outermostPackage.getRoots();
		for(MDFObject mdfObject : roots)
		{
			if(mdfObject.mdfIsModelRoot())
			{
				return mdfObject;
			}
		}
		// With no flagged model root, whichever root the set's iterator yields first is returned.
		// An empty root set makes next() throw NoSuchElementException.
		return roots.iterator().next();
	}

	public static MDFObject getOrCreateModelRootInTemporaryModel(MDFOutermostPackage temporaryOutermostPackage,
			MDFObject sourceModelRoot)
	{
		// An existing element with the source root's UUID is reused, so repeated calls yield one
		// root.
		MDFObject replacementModelRoot = temporaryOutermostPackage.getElementByUUID(sourceModelRoot.getUUID());
		if(replacementModelRoot != null)
		{
			return replacementModelRoot;
		}
		replacementModelRoot = temporaryOutermostPackage.create(sourceModelRoot.mdfGetInterfaceClass());
		// uuid have to be set in case instances are created later on in the
		// temporary model
		// and a reference to the model root should not be duplicated as default
		// value
		replacementModelRoot.setUUID(sourceModelRoot.getUUID());
		replacementModelRoot.setXMIID(sourceModelRoot.getXMIID());
		return replacementModelRoot;
	}

	/**
	 * Format: Container-Name + Import-Timestamp
	 * 
	 * @return name
	 */
	public static String generateNameForAdditionalArtifactsContainer()
	{
		// The RFC 1123 timestamp uses the current time and system default zone, so names differ
		// between calls.
		return Messages.getString("MDFDeltaModelReplaceTransformation.importpackage.name", //$NON-NLS-1$
				ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME));
	}

}
