/*
 * Finds the open association ends and external relations of a list of model objects by a trial
 * clone of them into a temporary package, after which the clones are deleted and the results are
 * read off the clone environment. The three public methods share one internal method, which
 * returns null for a null or empty list; each public method turns that null into an empty result.
 * The source package's event policy is switched off for the trial and restored afterwards.
 */
package com.elredor.generalStore.utilities.mofmodel;

import aquintos.utilities.Pair;
import aquintos.utilities.collections.IMultiValueMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.IAssociationFilter;

/** Utils for external relation search  */
public class ExternalRelationsUtil {
	
	/** Finds all external relations by a trial copy into the temporary package */
	public static IMultiValueMap<MDFObject, String> findOpenAssociationEndsAndExternalRelationsAsSet(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		CloneEnvironment environment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter);
		if (environment != null) {
			// The multi-value map gathered by the trial clone is returned directly.
			return environment._allExternalRelations;
		} else {
			return IMultiValueMap.<MDFObject, String>empty();
		}
	}

	/**
	 * Lombok lets checked exceptions from cloning or from closing the auto-closeables propagate
	 * without a throws clause.
	 */
	@SneakyThrows
	static CloneEnvironment internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		// A null result here means there was nothing to clone, and every caller checks for it.
		if (mdfObjects == null || mdfObjects.isEmpty()) {
			return null;
		}
		// The policy is saved before it is disabled and put back in the finally block, so a
		// failing clone does not leave events switched off on the source package.
		MDFOutermostPackage.EVENT_POLICY eventPolicyBackup = outermostPackage.getEventPolicy();
		try {
			outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
			
			CloneEnvironment environment = MDFObjectUtil.createDefaultCloneEnvironment(temporaryOutermostPackage);
			// The table flag is turned off for the trial and set back to this saved value once
			// filtering is done.
			boolean oldOpenExternalRelationsTable = environment._openExternalRelationTable;
			environment._openExternalRelationTable = false;
			
			// attributes are not needed to find the open association ends
			environment._withAttributes = false;
			
			environment._copyExternalRelations = false;
			environment._fillOpenAssociationsSet = true;
			environment._onlyFillOpenAssociationSet = true;
			environment._preserveContextUUID = true;

			// Define the destination OutermostPackage
			environment._destinationOutermostPackage = temporaryOutermostPackage;
			// Only the first object's package is compared with the destination, which relies on
			// the non-empty check above.
			environment._foreignDestinationOutermostPackage = !temporaryOutermostPackage.equals(mdfObjects.iterator().next().mdfGetOutermostPackage());
			environment._fileCloningStrategy = CloneEnvironment.FileCloningStrategy.none;
	
			// Do the cloning! :-)
			IInternalMDFOutermostPackage internalTemporaryOutermostPackage = (IInternalMDFOutermostPackage) (temporaryOutermostPackage);
			// The nested try-with-resources close in reverse order: the operation first, then
			// change documentation, then the sync check.
			try (MDFAutoCloseable ac1 = internalTemporaryOutermostPackage.execWithDisabledStructuredSyncCheck()) {
				try (MDFAutoCloseable ac2 = internalTemporaryOutermostPackage.execWithChangeDocumentationDisabled()) {
					try (MDFAutoCloseable ac3 = internalTemporaryOutermostPackage.operation()) {
							//operate
							List<MDFObject> clonedSet = MDFObjectUtil.cloneForReusage(outermostPackage, mdfObjects, environment);
						
							//delete copied elements
							for (MDFObject o : clonedSet) {
								// Clones are deleted inside the same operation, so the temporary
								// package keeps none of them once it closes.
								o.mdfDeleteInContext();
							}
					}

					// The filter runs only if open associations were found and a filter was given;
					// it receives the source package and the environment it may change.
					if (!environment._openAssociationMap.isEmpty()) {
						if (filter != null) {
							filter.filterAssociationsEnd(outermostPackage, environment);
						}
					}
					environment._openExternalRelationTable = oldOpenExternalRelationsTable;
				}
			}
			return environment;
		} finally {
			outermostPackage.setEventPolicy(eventPolicyBackup);
		}
	}

	/** Finds the open association ends and the relations needing no lock by a trial copy into the temporary package */
	public static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		if (mdfObjects == null || mdfObjects.isEmpty()) {
			return new Pair<>(Collections.<MDFObject, Set<String>>emptyMap(), Collections.<MDFObject, Set<String>>emptyMap());
		}
		CloneEnvironment environment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter);
		if (environment == null) {
			return new Pair<>(Collections.<MDFObject, Set<String>>emptyMap(), Collections.<MDFObject, Set<String>>emptyMap());
		}
		// The first element of the pair is the open association map; the second is the no-lock
		// map, or an empty map when that field is null.
		Map<MDFObject, Set<String>> allExternalRelations = environment._openAssociationMap;
		Map<MDFObject, Set<String>> relationsNeedingNoLock = Collections.<MDFObject, Set<String>>emptyMap();
		if (environment._relationsSetByTargetNeedNoLock != null) {
			relationsNeedingNoLock = environment._relationsSetByTargetNeedNoLock;
		}
		return new Pair<>(allExternalRelations, relationsNeedingNoLock);
	}

	/** Finds the relations needing no lock by a trial copy into the temporary package */
	public static Set<String> findOpenAssociationEndsAndNoLockNeedingExternalRelationsAsSet(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		// All per-object sets are merged into one, so duplicates collapse: {A:{r1,r2}, B:{r2}}
		// gives {r1,r2}.
		Set<String> noDownloadNeeded= new HashSet<>();
		CloneEnvironment environment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter);
		if (environment != null && environment._relationsSetByTargetNeedNoLock != null) {
			for (Set<String> relations :environment._relationsSetByTargetNeedNoLock.values()) {
				noDownloadNeeded.addAll(relations);
			}
			return noDownloadNeeded;
		} else {
			// Returns an immutable empty set here, whereas the non-empty path returns a mutable
			// HashSet.
			return Collections.<String>emptySet();
		}
	}
}
