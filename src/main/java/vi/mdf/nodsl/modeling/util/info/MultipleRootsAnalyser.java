package vi.mdf.nodsl.modeling.util.info;

import aquintos.log.Log;
import aquintos.log.artifactprinting.IInformationBuilder;
import aquintos.utilities.collections.HashSet;

import java.util.Collection;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.ModelInconsistentException;

/**
 * This class is used to support debugging in case of multiple root.
 * In case of multiple roots the roots are printed in the logfile.
 */
public class MultipleRootsAnalyser {

	/**
	 * This function checks for multiple roots.
	 * 
	 * @return true if there are multiple roots, false otherwise
	 */
	public static boolean checkForMultipleRoots(MDFOutermostPackage outermostPackage, boolean dumpMultipleRootsAnalysis) {
		int size = outermostPackage.getRoots().size();
		// Roots are dumped only on request, and the count alone decides the result.
		if (size > 1 && dumpMultipleRootsAnalysis) {
			printRootInformations(outermostPackage.getRoots());
		}

		// Counts model roots too, unlike getNonRootMultipleRoots.
		if (size > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Model roots are allowed to be roots; all other roots are collected.
	 * 
	 * @return a non-empty collection iff there are roots other than model roots.
	 */
	public static Collection<MDFObject> getNonRootMultipleRoots(MDFOutermostPackage outermostPackage) {
		Set<MDFObject> roots = outermostPackage.getRoots();
		return getNonRootMultipleRoots(roots);
	}

	public static Collection<MDFObject> getNonRootMultipleRoots(Collection<MDFObject> roots) {
		// Collected into a set, so a root given twice appears once.
		Set<MDFObject> multipleRoots = new HashSet<>();
		for (MDFObject mdfObject : roots) {
			// Model roots are allowed as roots and are never collected.
			if (mdfObject.mdfIsModelRoot())
				continue;

			multipleRoots.add(mdfObject);
		}

		return multipleRoots;
	}

	public static void printRootInformations(Collection<? extends MDFObject> roots) {
		try {
			print(roots);
		}
		catch (RuntimeException ex) {
			Log.logException("", ex);
		}
	}

	private static void print(Collection<? extends MDFObject> roots) {
		String message = buildMultipleRootsString(roots);
		Log.printInfoText(message);
	}

	public static String buildMultipleRootsString(Collection<? extends MDFObject> roots) {
		StringBuilder builder = new StringBuilder();
		builder.append("********** Multiple Root Information **********");

		Collection<IInformationBuilder> informationBuilders = MDFObjectInformationBuilder.build(roots);
		String info = LogfileStringBuilder.buildLogfileString(informationBuilders);

		builder.append(info);
		return builder.toString();
	}

	public static void checkForMultipleRootsAndThrowException(MDFOutermostPackage outermostPackage) {
		Set<MDFObject> roots = outermostPackage.getRoots();
		// Zero or one root never throws.
		if (roots.size() <= 1) {
			return;
		}

		Collection<MDFObject> multipleRoots = getNonRootMultipleRoots(roots);
		// Several model roots alone pass. Only the non-model roots are printed before the throw.
		if (!multipleRoots.isEmpty()) {
			printRootInformations(multipleRoots);
			throw new ModelInconsistentException("Multiple Roots occurred.");
		}
	}

}
