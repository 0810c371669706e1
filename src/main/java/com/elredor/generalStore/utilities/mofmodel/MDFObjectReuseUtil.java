package com.elredor.generalStore.utilities.mofmodel;

import aquintos.uuid.ComposedUUIDParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

public class MDFObjectReuseUtil {
	
	/**
	 * For every <code>MDFObject</code> in <code>sources</code> find every 
	 * reuse of it.
	 * 
	 * 
	 * @param sources Instances for which reuses should be found
	 * @param allowedParents An <code>MDFObject</code> must be found as a parent of a reuse at some point
	 * @param onlySameRevision Setting this determines if the reuses found must be of the same revision as the instance in <code>sources</code>
	 * @param onlySameBranch Setting this determines if the reuses found must be of the same branch as the instance in <code>sources</code>
	 * @return List of reuses of every instance in <code>sources</code>
	 */
	public static List<MDFObject> findReusesByContextUUID(List<MDFObject> sources, List<MDFObject> allowedParents, boolean onlySameRevision, boolean onlySameBranch) {
		List<MDFObject> result = new ArrayList<>();
		
		// Null sources are skipped. The result is a list, so a reuse found from two sources
		// appears twice.
		for(MDFObject source : sources) {
			if(source == null) {
				continue;
			}
			
			Set<MDFObject> reusesToBeFiltered = getReuses(source, onlySameRevision, onlySameBranch);
			result.addAll(filterReuses(source, reusesToBeFiltered, allowedParents, onlySameRevision, onlySameBranch));
			
		}
		
		return result;
	}
	
	
	/**
	 * Get reuses of a certain instance matching the given criteria.
	 * 
	 * @param source Instance for which reuses should be found
	 * @param onlySameRevision Setting this determines if the reuses found must be of the same revision as the <code>source</code>
	 * @param onlySameBranch Setting this determines if the reuses found must be of the same branch as the <code>source</code>
	 * @return Set of reuses (empty at worst)
	 */
	private static Set<MDFObject> getReuses(MDFObject source, boolean onlySameRevision, boolean onlySameBranch){
		Set<MDFObject> result = new HashSet<MDFObject>();
		
		String targetObjectUUID = ComposedUUIDParser.extractObjectUUID(source.getUUID());
        
        // Only when both branch and revision must match is the model utility used. Otherwise all
        // instances of the class are scanned.
        if(onlySameBranch && onlySameRevision) {
        	result = MDFObjectUtil.getReUsesOfObject(source, false);
        } else {
    		for(MDFObject possibleReuse : source.mdfGetClass().refAllOfType()){
    			// A reuse has the same object UUID part but a different full UUID, which excludes
    			// the source itself.
    			if(ComposedUUIDParser.extractObjectUUID(possibleReuse.getUUID()).equals(targetObjectUUID) && !source.getUUID().equals(possibleReuse.getUUID())) {
    				result.add(possibleReuse);
    			}
    		}
        }
		return result;
	}
	
	
	
	/**
	 * Determine which <code>MDFObject</code>s should be considered to be a reuse of
	 * <code>source</code>.
	 * 
	 * @param source <code>MDFObject</code> for which reuses should be found
	 * @param reuses Instances that should be checked
	 * @return All instances in <code>reuses</code> that match the given criteria
	 */
	private static List<MDFObject> filterReuses(MDFObject source, Set<MDFObject> reuses, List<MDFObject> allowedParents, boolean onlySameRevision, boolean onlySameBranch){
		List<MDFObject> result = new ArrayList<>();
		// The source's branch and revision are extracted once and compared with each candidate.
		String targetBranch = ComposedUUIDParser.extractBranchUUID(source.getUUID());
        String targetrevision = ComposedUUIDParser.extractRevision(source.getUUID());
		
		for(MDFObject reuse : reuses) {
			// Parent filtering always applies, so an empty allowedParents list yields no reuses.
			if(isInFilteredParents(reuse, allowedParents) &&  isInFilteredBranch(reuse, onlySameBranch, targetBranch) &&  isInFilteredRevision(reuse, onlySameRevision, targetrevision)) {
				result.add(reuse);
			}
		}
		
		
		return result;
	}
	
	/**
	 * is the element in the subtree?
	 * @param element 
	 * @param subtreeRoots the possible roots
	 * @return
	 */
	private static boolean isInSubtree(MDFObject element, List<MDFObject> subtreeRoots) {
		Set<MDFObject> allParents = MDFObjectUtil.getAllParents(element);
		
		//check whether the element is in the subtree
		boolean isInSubtree = false;
		
        for(MDFObject allowedParent : subtreeRoots) {
            // Null roots are skipped. One matching ancestor is enough.
            if(allowedParent != null && allParents.contains(allowedParent)) {
                isInSubtree = true;
                break;
            }
        }
		
		return isInSubtree;
	}
	
	/**
	 * is the element in of the allowed parents?
	 * @param element 
	 * @param allowedParents List of <code>MDFObject</code> for that the element must have at least one
	 * @return
	 */
	private static boolean isInFilteredParents(MDFObject element, List<MDFObject> allowedParents) {
		return isInSubtree(element, allowedParents);
	}
		
	/**
	 * is the element in the same branch?
	 * @param element
	 * @param onlySameBranch
	 * @param targetBranch
	 * @return
	 */
	private static boolean isInFilteredBranch(MDFObject element, boolean onlySameBranch, String targetBranch) {
		if(onlySameBranch) {
			if(!ComposedUUIDParser.extractBranchUUID(element.getUUID()).equals(targetBranch)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * is the element in the same revision?
	 * @param element
	 * @param onlySameRevision
	 * @param targetRevision
	 * @return
	 */
	private static boolean isInFilteredRevision(MDFObject element, boolean onlySameRevision, String targetRevision) {
		if(onlySameRevision) {
			if(!ComposedUUIDParser.extractRevision(element.getUUID()).equals(targetRevision)) {
				return false;
			}
		}
		return true;
	}
}
