/*
 * Finds the instances of a metaclass by delegating to the sub-model context knowledge held in the
 * metamodel metadata of the context object's outermost package. The filter scope decides two
 * things: whether the search starts at the local sub-model root or at the global root of the
 * outermost package, and whether upstream content is included, which happens only for
 * LOCAL_AND_UPSTREAM. Overloads fill in defaults, mostly preferLocal true and no filter. The
 * collection forms copy results into a set, which drops duplicates and order. A separate helper
 * sums estimated instance counts over several metaclasses.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.commonresources.scopefilter.FilterScopeState;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;
import aquintos.utilities.collections.IEstimatedSize;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class MetaClassAllOfTypeProvider {
	
	/**
	 * The search root comes from getSubModelRoot with the same scope, so LOCAL and
	 * LOCAL_AND_UPSTREAM both search below the local root and differ only in the upstream flag.
	 */
	public static <T extends MDFObject> Iterable<T> collectAllOfTypeIterable(
			final MDFClass<T> metaClass,
			final MDFObject contextArtifact, 
			final FilterScopeState filterScope, 
			final boolean preferLocal,
			final Predicate<? super T> filter) {
		MDFOutermostPackage outermostPackage = contextArtifact.mdfGetOutermostPackage();
		IMDFMetamodelMetadata mdfMetamodelMetadata = outermostPackage.getMDFMetamodelMetadata();
		boolean useUpstream = useUpstream(filterScope);

		return mdfMetamodelMetadata.getSubModelContextKnowledge().collectAllOfType(metaClass.mdfGetInstanceInterfaceClass(), 
				getSubModelRoot(contextArtifact, filterScope), useUpstream, preferLocal, filter);
	}

	public static <T extends MDFObject> Iterable<T> collectAllOfTypeIterable(
			final MDFClass<T> metaClass,
			final MDFObject contextArtifact, 
			final FilterScopeState filterScope, 
			final boolean preferLocal){
		return collectAllOfTypeIterable(metaClass, contextArtifact, filterScope, preferLocal, null);
	}

	/**
	 * Follows the same path as the typed search but calls collectAllOfClass and never passes a
	 * filter.
	 */
	public static Iterable<? extends MDFObject> collectAllOfClassIterable(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFObject contextArtifact, FilterScopeState filterScope,
			final boolean preferLocal) {
		MDFOutermostPackage outermostPackage = contextArtifact.mdfGetOutermostPackage();
		IMDFMetamodelMetadata mdfMetamodelMetadata = outermostPackage.getMDFMetamodelMetadata();
		boolean useUpstream = useUpstream(filterScope);
		return mdfMetamodelMetadata.getSubModelContextKnowledge()
				.collectAllOfClass(metaClass.mdfGetInstanceInterfaceClass(), 
						getSubModelRoot(contextArtifact, filterScope), useUpstream, preferLocal, null);
	}

	/**
	 * Starts from the package's root with preferLocal true, and returns a set that is typed only
	 * as an Iterable.
	 */
	public static Iterable<? extends MDFObject> collectAllOfClassIterable(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFOutermostPackage outermostPackage, final FilterScopeState filterScope) {
		return iterableToCollection(
				collectAllOfClassIterable(metaClass, outermostPackage.getRoot(), filterScope, true));
	}

	/**
	 * Searches from the context object itself rather than a computed sub-model root, without
	 * upstream content, preferring local results and with no filter.
	 */
	public static Iterable<? extends MDFObject> collectAllOfTypeIterable(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFObject contextArtifact) { 
		MDFOutermostPackage outermostPackage = contextArtifact.mdfGetOutermostPackage();
		IMDFMetamodelMetadata mdfMetamodelMetadata = outermostPackage.getMDFMetamodelMetadata();
		return mdfMetamodelMetadata.getSubModelContextKnowledge()
				.collectAllOfType(metaClass.mdfGetInstanceInterfaceClass(),
						contextArtifact, false, true, null);
	}

	public static Iterable<? extends MDFObject> collectAllOfTypeIterable(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFObject contextArtifact, FilterScopeState filterScope) {
		return collectAllOfTypeIterable(metaClass, contextArtifact, filterScope, true);
	}
	
	public static Collection<? extends MDFObject> collectAllOfType(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFObject contextArtifact, FilterScopeState filterScope, final boolean preferLocal) { 
		return iterableToCollection(collectAllOfTypeIterable(metaClass, contextArtifact, filterScope, preferLocal));
	}

	public static Collection<? extends MDFObject> collectAllOfType(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFObject contextArtifact, FilterScopeState filterScope) {
		return iterableToCollection(collectAllOfTypeIterable(metaClass, contextArtifact, filterScope, true));
	}
	
	public static Collection<? extends MDFObject> collectAllOfType(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFObject contextArtifact, FilterScopeState filterScope, final Predicate<? super MDFObject> filter) {
		return iterableToCollection(collectAllOfTypeIterable(metaClass, contextArtifact, filterScope, true, filter));
	}

	/**
	 * Returns a set built from a search that starts at the package root with preferLocal true.
	 */
	public static Iterable<? extends MDFObject> collectAllOfTypeIterable(
			final MDFClass<? extends MDFObject> metaClass,
			final MDFOutermostPackage outermostPackage, final FilterScopeState filterScope) {
		return iterableToCollection(
				collectAllOfTypeIterable(metaClass, outermostPackage.getRoot(), filterScope, true));
	}

	/**
	 * Any other scope, including null, disables upstream content.
	 */
	private static boolean useUpstream(FilterScopeState filterScope) {
		return FilterScopeState.LOCAL_AND_UPSTREAM.equals(filterScope);                                                                                                                          
	}

	/**
	 * Estimates the total size of multiple metaclasses
	 * @param metaClasses the metaclasses to estimate.
	 * @param outermostPackage the outermost package in which the metaclasses are defined.
	 * @return the accumulated estimated size of the actual instances.
	 */
	public static <T extends MDFObject> int getEstimatedSize(final Collection<MDFClass<? extends T>> metaClasses,
			final MDFOutermostPackage outermostPackage) {
		int estimatedSize = 0;
		for (MDFClass<? extends MDFObject> metaClass : metaClasses) {
			// Each metaclass is replaced by this package's meta object for the same instance
			// interface, so counts come from this package; its refAllOfType result must implement
			// IEstimatedSize or the cast fails.
			metaClass = outermostPackage.getMetaObjectProxyFromInterface(metaClass.mdfGetInstanceInterfaceClass());
			@SuppressWarnings("unchecked")
			Collection<? extends MDFObject> refAllOfType = metaClass.refAllOfType();
			estimatedSize += ((IEstimatedSize) refAllOfType).getEstimatedSize();
					
		}
		return estimatedSize;
	}
	

	   /**
     * @return 
     * 		the local sub model root for a local scope if artifact is no model root, else the global model root
     */
    public static MDFObject getSubModelRoot(
    		final MDFObject artifact, FilterScopeState filterscope){
    	// A model root, or any scope other than LOCAL and LOCAL_AND_UPSTREAM (including null),
    	// resolves to the global root.
    	if (!artifact.mdfIsModelRoot() && isLocalOrLocalAndUpstream(filterscope)){
    		return getLocalSubModelRoot(artifact);
    	}
    	
    	return artifact.mdfGetOutermostPackage().getRoot();
    }

    private static boolean isLocalOrLocalAndUpstream(FilterScopeState filterscope) {
		return FilterScopeState.LOCAL.equals(filterscope) || FilterScopeState.LOCAL_AND_UPSTREAM.equals(filterscope) ? true
				: false;
	}

    /**
     * Prefers the root known to the sub-model context knowledge and falls back to the parent chain
     * only when that root is null.
     */
    public static MDFObject getLocalSubModelRoot(
    		final MDFObject artifact) {
    	
        MDFObject subModelRoot = artifact.mdfGetOutermostPackage().getMDFMetamodelMetadata()
        		.getSubModelContextKnowledge().getSubModelContextRoot(artifact);
        if (subModelRoot == null) {
            // With a single entry the artifact itself is returned. With more entries the
            // second-to-last one is chosen (the middle one of three), unless it is a model root,
            // in which case the artifact becomes the root. An empty list leaves the result null.
            List<MDFObject> allParents = MDFObjectUtil.getAllParentsStableOrder(artifact);
            if (allParents.size() == 1) {
                return artifact;
            } else if (allParents.size() > 1) {
                MDFObject parent = allParents.get(allParents.size()-2);
                if (parent.mdfIsModelRoot()) {
                    subModelRoot = artifact;
                } else {
                    subModelRoot = parent;
                }
            }
        }
        return subModelRoot;
    }
    
    /**
     * Collects eagerly into a set, so iteration order is not kept and equal elements appear once.
     */
    private static Collection<? extends MDFObject> iterableToCollection(Iterable<? extends MDFObject> iterable){
    	return StreamSupport.stream(iterable.spliterator(), false).collect(Collectors.toSet());
    }
}
