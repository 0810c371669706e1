/*
 * Answers metamodel questions through JMI reflection: which composite references can hold a class,
 * which of them fit a given parent type, the fully qualified name of a relation, and whether a
 * class can hold files directly or at any depth of containment. The file checks walk child
 * references recursively, using a visited set to stop at cycles. Results are kept in two static
 * maps keyed by metaclass, shared by all callers and threads and never cleared here.
 * supportsFileInFile builds on canContainFile, so both caches fill together.
 */
package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MetaDataUtility {

	/**
	 * Holds results of the containment search, storing only true values and the results of
	 * outermost calls; it is wrapped as a synchronized map so concurrent callers can share it.
	 */
	private static Map<MofClass, Boolean> _cacheCanContainFile = Collections
			.synchronizedMap(new HashMap<MofClass, Boolean>());

	/**
	 * Caches supportsFileInFile per metaclass; the cached value also reflects whether the first
	 * object seen for that metaclass was an MDFFile instance.
	 */
	private static Map<MofClass, Boolean> _cacheSupportsFileInFile = new ConcurrentHashMap<>();

	/**
	 * Walks every type returned for the class and keeps, in encounter order, each reference whose
	 * referenced end has composite aggregation.
	 */
	public static List<Reference> getAvailableParentReferences(MofClass childMofClass) {

		List<Reference> parentRefs = new LinkedList<Reference>();
		Collection<MofClass> allTypes = MDFObjectUtil.getAllTypes(childMofClass);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();
			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					if (myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)){
						parentRefs.add((Reference) cont);
					}
				}

			}
		}
		return parentRefs;
	}
	
	public static boolean supportsFileInFile(MDFObject object) {
        MofClass mofClass = (MofClass) object.refMetaObject();
        // Computed once per metaclass: false unless the object's Java class is an MDFFile and some
        // child reference's type can contain a file. Later calls reuse the value, even for other
        // objects of the same metaclass.
        return _cacheSupportsFileInFile.computeIfAbsent(mofClass, k -> 
                MDFFile.class.isAssignableFrom(object.getClass())
                && supportsFileInFile(mofClass, object.mdfGetOutermostPackage()))
        .booleanValue();
    }

    private static boolean supportsFileInFile(MofClass mofClass, MDFOutermostPackage outermostPackage) {
        List<Reference> availableChildren = MDFObjectUtil.getAvailableChildrenReferences(mofClass);
        for (Reference child : availableChildren) {
            if (canContainFile((MofClass) (child).getReferencedEnd().getType(), outermostPackage)) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Maps each composite reference's type to its Java class by local name through the bridge, and
	 * keeps the references whose class equals or is a supertype of the possible parent; the set
	 * drops duplicates.
	 */
	public static Set<Reference> getPossibleCompositeReferences(Class<? extends MDFObject> possibleParent,MofClass possibleChild,MDFOutermostPackage outermostPackage){
		Set<Reference> childParentRelations = new HashSet<Reference>();
		List<Reference> compositeReferences = MetaDataUtility.getAvailableParentReferences(possibleChild);
		for (Reference reference : compositeReferences) {
			Classifier type = reference.getType();
			Class<? extends MDFObject> referenceTarget = outermostPackage.getBridge().getClassFromLocalName(type.getName());
			if (referenceTarget.isAssignableFrom(possibleParent)) {				
				childParentRelations.add(reference);
			}
		}
		return childParentRelations;
	}
	
	/**
	 * Joins the package's Java prefix and the relation's qualified name with a dot, so prefix "p"
	 * and "A.b" give "p.A.b".
	 */
	public static String getCompleteRelationName(IInternalMDFOutermostPackage outermostPackage, Reference reference) {
		Classifier type = (Classifier) reference.getContainer();
		MDFClass<?> mdfClass = MDFObjectUtil.getMDFClass(outermostPackage, type);
		MDFRelationInfo mdfRelationInfo = MDFObjectUtil.getMDFRelationInfo(mdfClass, reference.getName());
		return outermostPackage.mdfGetMetaModelJavaPkgPrefix() + "." + mdfRelationInfo.getQualifiedName();
	}

	public static boolean canContainFile(MDFObject mdfObject) {
		return canContainFile((MofClass) mdfObject.refMetaObject(), mdfObject.mdfGetOutermostPackage());
	}
	
	private static boolean canContainFile(MofClass mofClass, MDFOutermostPackage outermostPackage) {
		Boolean cached = _cacheCanContainFile.get(mofClass);
		if (cached != null) {
			return cached;
		}
		// An empty visited set marks this as the outermost call, so its result is cached even when
		// false.
		return canContainFile(mofClass, new HashSet<>(), outermostPackage);
	}

	/**
	 * Checks recursively whether the class is a file class or one of its
	 * containment children can contain a file; the result is cached.
	 * Classes already visited count as unable to contain a file.
	 */
	private static boolean canContainFile(MofClass mofClass, Set<MofClass> alreadyVisited, MDFOutermostPackage outermostPackage) {
		Boolean cached = _cacheCanContainFile.get(mofClass);
		if (cached != null) {
			return cached;
		}
		
		// A false result is cached only for the outermost call, since inner calls may be cut short
		// by the visited set.
		boolean outermostCall = alreadyVisited.isEmpty();
		boolean canContainFile = computeCanContainFile(mofClass, alreadyVisited, outermostPackage);
		if (canContainFile || outermostCall) {
			_cacheCanContainFile.put(mofClass, canContainFile);
		}
		return canContainFile;
	}

	private static boolean computeCanContainFile(MofClass mofClass, Set<MofClass> alreadyVisited,
			MDFOutermostPackage outermostPackage) {
		
		// A class already seen in this search counts as false, which ends cycles in the
		// containment graph.
		if (!alreadyVisited.add(mofClass)) {
			return false;
		}
		
		// The file test comes before the prohibition test, so a file class is true even if its
		// MDFClass prohibits files; a missing MDFClass skips the prohibition test.
		if (MDFObjectUtil.isFile(mofClass)) {
			return true;
		}
		
		MDFClass<?> mdfClass = MDFObjectUtil.getMDFClass(outermostPackage, mofClass);
		if (mdfClass != null) {
			if (mdfClass.mdfProhibitsFiles()) {
				return false;
			}
		}
		
		for (Reference child : MDFObjectUtil.getAvailableChildrenReferences(mofClass)) {
			MofClass childType = (MofClass) child.getReferencedEnd().getType();
			if (canContainFile(childType, alreadyVisited, outermostPackage)) {
				return true;
			}
		}
		return false;
	}
}
