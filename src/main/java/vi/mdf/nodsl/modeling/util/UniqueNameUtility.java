/*
 * Derives the names and separator-joined paths that model artifacts get, and keeps sibling names
 * distinct under one composite parent. getNames reads an artifact's context (alias) name, name and
 * uniqueness suffix, and memoizes them in a temporary registry cache when one is registered.
 * buildArtifactName and transformName join and normalize these parts. Name comparisons against
 * siblings ignore case. getParentPath walks refImmediateComposite upward to build paths, and
 * ensureUniquePath climbs the same chain, giving clashing siblings numeric suffixes and evicting
 * their cached names.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.utilities.caching.TempCacheRegistry;
import aquintos.utilities.fileaccess.FileUtil;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;

public class UniqueNameUtility {

	public static final String PATH_SEPERATOR = "/";
	/**
	 * Added to the name of a parent that supports file-in-file when building parent paths, and
	 * reserved next to the plain name in ensureUniquePath, so a sibling whose name equals
	 * "X_folder" clashes with X.
	 */
	public static final String FILE_IN_FILE_NAME_SUFFIX = "_folder";
	/**
	 * Returned for null, blank or fully stripped names, and put in place of a trailing dot on
	 * non-file names.
	 */
	public static final String NAME_UNDEFINED = "_";

	public static final String ALIAS_NAME_AND_NAME_SEPERATOR_CHAR = " ";

	/**
	 * Key for getNames' per-artifact cache in TempCacheRegistry; while no cache is registered
	 * under it, names are re-read on every call.
	 */
	public static final String NAME_CACHE = "TempNameCache";

	/**
	 * Annahme: Zwei Artefakte sind gleich, wenn ihre Namen (ohne Beachtung der Gross-/Kleinschreibung) gleich sind
	 */
	public static boolean areArtefactNamesEquals(RefObject artifact1, RefObject artifact2) {
		String artifactName1 = getArtifactName(artifact1);
		String artifactName2 = getArtifactName(artifact2);
		return artifactName1.equalsIgnoreCase(artifactName2);
	}

	/**
	 * A null uniquenessSuffix keeps artifact1's stored suffix; an empty one drops it, since
	 * buildArtifactName skips empty suffixes.
	 */
	public static boolean areArtefactNamesEqualsWithNewAliasName(RefObject artifact1, String artifact1NewAliasName,
			String uniquenessSuffix, RefObject artifact2) {
		String artifactName1 = getArtifactNameWithNewAliasName(artifact1, artifact1NewAliasName, uniquenessSuffix);
		String artifactName2 = getArtifactName(artifact2);
		return artifactName1.equalsIgnoreCase(artifactName2);
	}

	public static boolean areArtefactNamesEqualsWithNewName(RefObject artifact1, String artifact1NewName,
			String uniquenessSuffix, RefObject artifact2) {
		String artifactName1 = getArtifactNameWithNewName(artifact1, artifact1NewName, uniquenessSuffix);
		String artifactName2 = getArtifactName(artifact2);
		return artifactName1.equalsIgnoreCase(artifactName2);
	}

	/**
	 * The candidate name comes only from the passed alias, name and suffix; the artifact itself
	 * only decides whether the suffix goes before the first dot.
	 */
	public static boolean areArtefactNamesEqualWithAllNew(RefObject sibling, RefObject artifact,
			String artifactNewName, String artifactNewAlias, String artifactNewSuffix) {
		String artifactName = buildArtifactName(artifactNewAlias, artifactNewName, artifactNewSuffix,
				artifact instanceof MDFFile);
		String siblingName = getArtifactName(sibling);
		return artifactName.equalsIgnoreCase(siblingName);
	}


	/**
	 * Example: alias "X", name "a.txt", suffix "2" on an MDFFile yield "X a2.txt" before
	 * transformName is applied.
	 */
	public static String getArtifactName(RefObject artifact) {
		ArtifactPathNameInformation names = getNames(artifact);

		return buildArtifactName(names._aliasName, names._name, names._uniquenessSuffix,
				artifact instanceof MDFFile);
	}

	/**
	 * ensureUniquePath uses this as the base name that groups siblings for its suffix counter.
	 */
	public static String getArtifactNameIgnoreUniquenessSuffix(RefObject artifact) {
		ArtifactPathNameInformation names = getNames(artifact);

		return buildArtifactName(names._aliasName, names._name, null, artifact instanceof MDFFile);
	}

	private static String getArtifactNameWithNewAliasName(RefObject artifact, String newAliasName,
			String uniquenessSuffix) {
		ArtifactPathNameInformation names = getNames(artifact);
		String newUniquenessSuffix = uniquenessSuffix == null ? names._uniquenessSuffix
				: uniquenessSuffix;
		return buildArtifactName(newAliasName, names._name, newUniquenessSuffix, artifact instanceof MDFFile);
	}

	public static String transformNameForFolderOrFileInWindows(String name) {
		return transformName(name, false);
	}

	/**
	 * Null or blank input gives "_"; otherwise the trimmed name is passed through
	 * FileUtil.correctPathSegment, and an empty result also gives "_".
	 */
	public static String transformName(String artifactName, boolean isFile) {
		if (artifactName == null || artifactName.trim().isEmpty()) {
			return NAME_UNDEFINED;
		}

		String correctedArtifactName = FileUtil.correctPathSegment(artifactName.trim());

		// The trailing-dot test looks at the trimmed input, but the edit drops the last character
		// of the corrected name and appends "_". So a folder "v1." becomes "v1_" when the
		// correction leaves it unchanged, and "." alone becomes "_".
		if (!isFile && artifactName.trim().endsWith(".")) {
			int length = correctedArtifactName.length();
			if (length == 1) {
				correctedArtifactName = NAME_UNDEFINED;
			} else {
				correctedArtifactName = correctedArtifactName.substring(0,
						correctedArtifactName.length() - 1) + NAME_UNDEFINED;
			}
		}

		if (correctedArtifactName == null || correctedArtifactName.isEmpty()) {
			return NAME_UNDEFINED;
		}

		return correctedArtifactName;
	}

	/**
	 * Null or empty parts are skipped, and the space separator is only added when both alias and
	 * name are present.
	 */
	public static String buildArtifactName(String aliasName, String name, String uniquenessSuffix, boolean isFile) {
		StringBuilder resultBuilder = new StringBuilder(256);

		if (aliasName != null && !aliasName.isEmpty()) {
			resultBuilder.append(aliasName);
		}

		if (name != null && !name.isEmpty()) {
			if (resultBuilder.length() > 0) {
				resultBuilder.append(ALIAS_NAME_AND_NAME_SEPERATOR_CHAR);
			}

			resultBuilder.append(name);
		}

		if (uniquenessSuffix != null && !uniquenessSuffix.isEmpty()) {
			int indexOf = resultBuilder.indexOf(".");
			// The suffix goes before the first dot of the combined string, which may lie in the
			// alias. Non-files always append, so folder "v1.0" with suffix "1" becomes "v1.01".
			if (isFile && indexOf != -1) {
				resultBuilder.insert(indexOf, uniquenessSuffix);
			} else {
				resultBuilder.append(uniquenessSuffix);
			}
		}

		String resultName = transformName(resultBuilder.toString(), isFile);

		return resultName.isEmpty() ? NAME_UNDEFINED: resultName;
	}

	/**
	 * Immutable holder for the raw parts read from an artifact; the parts are kept unnormalized so
	 * callers can swap one of them before building a name.
	 */
	public static class ArtifactPathNameInformation {
		public final String _aliasName;
		public final String _name;
		public final String _uniquenessSuffix;

		private ArtifactPathNameInformation(String aliasName, String name, String uniquenessSuffix) {
			_aliasName = aliasName;
			_name = name;
			_uniquenessSuffix = uniquenessSuffix;
		}
	}

	/**
	 * Cache entries are keyed by the artifact and are not refreshed when its attributes change.
	 * Within this class, only ensureUniquePath evicts them, so a renamed artifact keeps its old
	 * parts while the cache lives.
	 */
	public static ArtifactPathNameInformation getNames(RefObject artifact) {
		@SuppressWarnings("unchecked")
		HashMap<RefObject, ArtifactPathNameInformation> cache = (HashMap<RefObject, ArtifactPathNameInformation>) TempCacheRegistry.
				getInstance().getCache(NAME_CACHE);

		if (cache != null) {
			ArtifactPathNameInformation nameInfo = cache.get(artifact);
			if (nameInfo != null) {
				return nameInfo;
			}
		}

		String aliasName = getAliasName(artifact);
		String name = getName(artifact);

		String uniquenessSuffix = getUniquenessSuffix(artifact);

		ArtifactPathNameInformation result = new ArtifactPathNameInformation(aliasName, name, uniquenessSuffix);
		if (cache != null) {
			cache.put(artifact, result);
		}

		return result;
	}

	private static void evictCachedNames(RefObject artifact) {
		HashMap<?, ?> cache = (HashMap<?, ?>) TempCacheRegistry.getInstance().getCache(NAME_CACHE);
		if (cache != null) {
			cache.remove(artifact);
		}
	}

	/**
	 * Non-MDF objects have no alias, so their names consist of the name part alone.
	 */
	private static String getAliasName(RefObject artifact) {
		if (artifact instanceof MDFObject) {
			return getSvnContextName((MDFObject) artifact);
		}
		return null;
	}

	/**
	 * Returns null when the metaclass defines no context-name attribute; otherwise it falls back
	 * to mdfGetContextName when the attribute has no value.
	 */
	public static String getSvnContextName(MDFObject mdfArtifact) {
		MDFAttributeInfo mdfGetContextNameAttribute = mdfArtifact.mdfGetClass().mdfGetContextNameAttribute();
		if (mdfGetContextNameAttribute != null) {
			String aliasName = MDFObjectUtil.getSvnString(mdfArtifact, mdfGetContextNameAttribute);
			if (aliasName == null) {
				aliasName = mdfArtifact.mdfGetContextName();
			}
			return aliasName;
		}
		return null;
	}

	/**
	 * Tries the name attribute first, then the original file name for MDFFile, and ends with "" so
	 * buildArtifactName never sees a null name from here.
	 */
	private static String getName(RefObject artifact) {
		if (artifact instanceof MDFObject) {
			String name = getSvnName((MDFObject) artifact);
			if (name != null) {
				return name;
			} else if (artifact instanceof MDFFile) {
				name = ((MDFFile) artifact).getOrigFileName();
				if (name != null) {
					return name;
				}
			}
		}
		return "";
	}

	public static String getSvnName(MDFObject mdfArtifact) {
		MDFAttributeInfo mdfGetNameAttribute = mdfArtifact.mdfGetClass()
				.mdfGetNameAttribute();
		if (mdfGetNameAttribute != null) {
			return MDFObjectUtil
					.getSvnString(mdfArtifact, mdfGetNameAttribute);
		}
		return null;
	}


	private static String getUniquenessSuffix(RefObject artifact) {
		String uniquenessSuffix = null;
		if (artifact instanceof MDFObject) {
			uniquenessSuffix = ((MDFObject) artifact).mdfGetNameUniquenessSuffix();
		}
		return uniquenessSuffix;
	}

	/**
	 * Wird der Name oder Kontextname eines MDF-Objektes geaendert, so muss das Zuruecksetzen des Namenszaehlers vorher geprueft werden.
	 */
	public static boolean canResetUniquenessNameSuffix(MDFObject objectToRename, String newName, String attributeName) {
		// Invalid arguments report false, meaning the suffix must not be reset.
		if (objectToRename == null || attributeName == null || attributeName.trim().isEmpty()) {
			return false;
		}

		// Only renames of the feature holding the name or the context name are relevant; any other
		// attribute yields false.
		boolean isContextNameAttribute = attributeName.equals(objectToRename.mdfGetFeatureOfContextNameAttribute());
		boolean isNameAttribute = attributeName.equals(objectToRename.mdfGetFeatureOfNameAttribute());

		boolean unique = false;
		if (isNameAttribute || isContextNameAttribute) {
			MDFObject parent = objectToRename.refImmediateComposite();

			// An object without a parent also yields false.
			if (parent != null) {
				// The empty suffix makes the candidate compare without any suffix, so the counter
				// can be reset only if no sibling already has the new suffix-free name.
				MDFObject equalArtifact = checkUniquenessNames(parent, objectToRename, newName, isContextNameAttribute, "");
				if (equalArtifact == null) {
					unique = true;
				} else {
					unique = false;
				}
			}
		} else {
			unique = false;
		}

		return unique;
	}

	/**
	 * Returns the first sibling whose full name matches the renamed object's candidate name,
	 * ignoring case, or null if none does. Unlike ensureUniquePath, this skips no child classes
	 * and ignores the "_folder" forms.
	 */
	public static MDFObject checkUniquenessNames(MDFObject parent,
			MDFObject objectToRename, String newNameOrAliasName,
			boolean isContextNameAttribute, String uniquenessSuffix) {
		for (MDFObject child : parent.mdfGetElementContents()) {
			// Without this skip, an object would always clash with itself whenever its name did
			// not change.
			if (objectToRename.equals(child)) {
				continue;
			}

			if (isContextNameAttribute) {
				if (areArtefactNamesEqualsWithNewAliasName(objectToRename,
						newNameOrAliasName, uniquenessSuffix, child)) {
					return child;
				}
			} else
			{
				if (areArtefactNamesEqualsWithNewName(objectToRename,
						newNameOrAliasName, uniquenessSuffix, child)) {
					return child;
				}
			}
		}
		return null;
	}

	private static String getArtifactNameWithNewName(RefObject artifact, String newName,
			String uniquenessSuffix) {
		ArtifactPathNameInformation names = getNames(artifact);
		String newUniquenessSuffix = uniquenessSuffix == null ? names._uniquenessSuffix
				: uniquenessSuffix;

		return buildArtifactName(names._aliasName, newName, newUniquenessSuffix, artifact instanceof MDFFile);
	}

	public static String getPath(MDFObject artifact) {
		return getPath(artifact, null, PATH_SEPERATOR);
	}

	public static String getPath(MDFObject artifact, String pathSeperator) {
		return getPath(artifact, null, pathSeperator);
	}

	private static String getPath(MDFObject artifact, MDFObject upToArtifact, String pathSeperator) {
		String path = getParentPath(artifact, upToArtifact, null, pathSeperator);

		// Example: C under B under root A gives "/A/B" + "/" + "C". An artifact without a parent
		// gives "" + "/" + its name.
		return (path.equals(PATH_SEPERATOR) ? "" : path) + pathSeperator + getArtifactName(artifact);
	}

	public static String getParentPath(MDFObject artifact, String pathSeperator) {
		return getParentPath(artifact, null, null, pathSeperator);
	}

	public static String getParentPath(MDFObject artifact, MDFObject upToArtifact) {
		return getParentPath(artifact, upToArtifact, null, PATH_SEPERATOR);
	}

	public static String getParentPath(MDFObject artifact, MDFObject upToArtifact, Map<String, String> xmiidToOldName) {
		return getParentPath(artifact, upToArtifact, xmiidToOldName, PATH_SEPERATOR);
	}

	/**
	 * Collects ancestor names from the nearest parent up to the root, inserting each at the front.
	 * The walk stops before upToArtifact, which is therefore excluded from the path.
	 */
	public static String getParentPath(MDFObject artifact, MDFObject upToArtifact, Map<String, String> xmiidToOldName, String pathSeperator) {
		StringBuilder path = new StringBuilder();

		MDFObject parent = artifact;

		// There is no path above a root artifact or above the stop artifact itself.
		if (parent.refImmediateComposite() == null || parent.equals(upToArtifact)) {
			return "";
		}

		// The root itself is included, because the walk only ends once the current parent has no
		// composite.
		while (parent.refImmediateComposite() != null && !parent.refImmediateComposite().equals(upToArtifact)) {
			parent = parent.refImmediateComposite();
			String parentName = null;
			// A name recorded under the parent's XMI id replaces its current name as is, without
			// transformName, though "_folder" is still appended.
			if (xmiidToOldName != null) {
				parentName = xmiidToOldName.get(parent.getXMIID());
			}
			if (parentName == null) {
				parentName = getArtifactName(parent);
			}
			if (MetaDataUtility.supportsFileInFile(parent)) {
				parentName = parentName + FILE_IN_FILE_NAME_SUFFIX;
			}
			path.insert(0, parentName + pathSeperator);
		}

		String result = path.toString();

		// Every inserted segment ends with the separator, so a non-empty result loses its last
		// one, e.g. "A/B/" becomes "/A/B"; an empty result becomes the separator alone.
		if (result.endsWith(pathSeperator)) {
			return pathSeperator + result.substring(0, result.length() - 1);
		}
		else {
			return pathSeperator + result;
		}
	}

	/**
	 * Tritt ein Artefakt mehrfach auf, so wird pro weiteres Auftreten die Namenszaehlervariable um 1 erhoeht
	 * Damit ist der Pfad anschliessend eindeutig.
	 */
	public static void ensureUniquePath(MDFObject artifact, Set<String> alreadyChecked) {
		// alreadyChecked holds the XMI ids of parents whose children were already processed and is
		// filled by this method. Each processed level recurses upward, so a hit means the levels
		// above were handled in an earlier call with the same set, unless the caller pre-filled
		// it.
		MDFObject parent = artifact.refImmediateComposite();
		if (parent == null || alreadyChecked.contains(parent.getXMIID())) {
			return;
		}

		// The set ignores case like the name comparisons, while the counter map is keyed by the
		// exact suffix-free name.
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Integer> uniqueNameSuiffixToName = new HashMap<String, Integer>();

		for (MDFObject child : parent.mdfGetElementContents()) {
			// Children whose class prohibits files neither reserve a name nor get a suffix.
			if (child.mdfGetClass().mdfProhibitsFiles()) {
				continue;
			}

			String artifactName = UniqueNameUtility.getArtifactName(child);
			String artifactNameWithFileInFile = null;
			if (MetaDataUtility.supportsFileInFile(child)) {
				artifactNameWithFileInFile = artifactName + FILE_IN_FILE_NAME_SUFFIX;
			}

			String artifactNameWithoutUniquenessSuffix = UniqueNameUtility.getArtifactNameIgnoreUniquenessSuffix(child);
			// Continuing from the stored counter means a later duplicate does not retry suffixes
			// already handed out for the same base name.
			Integer uniqueNameSuiffix = uniqueNameSuiffixToName.get(artifactNameWithoutUniquenessSuffix);

			if (uniqueNameSuiffix == null) {
				uniqueNameSuiffix = 0;
			}

			// Names are compared ignoring case, as in areArtefactNamesEquals, and the child's name
			// and its "_folder" form are both reserved. The post-increment makes the first suffix
			// tried "0": three siblings named "A" become "A", "A0" and "A1".
			while (names.contains(artifactName) || (artifactNameWithFileInFile != null && names.contains(artifactNameWithFileInFile))) {
				child.setNameUniquenessSuffix(Integer.toString(uniqueNameSuiffix++));
				// Without evicting the cached parts, getArtifactName would return the old name,
				// and the loop would never see the new suffix.
				evictCachedNames(child);
				artifactName = UniqueNameUtility.getArtifactName(child);
				if (MetaDataUtility.supportsFileInFile(child)) {
					artifactNameWithFileInFile = artifactName + FILE_IN_FILE_NAME_SUFFIX;
				}
			}
			names.add(artifactName);

			if (artifactNameWithFileInFile != null) {
				names.add(artifactNameWithFileInFile);
			}

			// Children that keep their existing name also store the counter, starting at 0, for
			// the next sibling with this base name.
			uniqueNameSuiffixToName.put(artifactNameWithoutUniquenessSuffix, uniqueNameSuiffix);
		}

		// The parent is marked only after all of its children are settled, and the next call then
		// handles the parent among its own siblings.
		alreadyChecked.add(parent.getXMIID());

		ensureUniquePath(artifact.refImmediateComposite(), alreadyChecked);
	}


}
