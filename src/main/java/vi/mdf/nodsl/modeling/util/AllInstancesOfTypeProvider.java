/*
 * Finds model objects of a given type below a root object, using two flags fixed at construction:
 * whether subtypes count, and whether the metamodel's sub-model knowledge should search
 * recursively. A type given by name is first resolved to a class through the model's XMI reader.
 * Both entry points pass a subtree-traversal hint to the model database. They then either filter
 * the root's children or hand the recursive search to the sub-model knowledge.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.mdf.mmregistry.ISubModelContextKnowledge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * NOTE: Recursive support is available only for sub-model-container cases !!! Other
 * control containers are not supported in the recursive scenario.
 */
@Deprecated
public class AllInstancesOfTypeProvider {
    // determine if inheritance should be regarded
    private boolean _findSubClassesAlso;
    // determine if sub model packages should have been scanned also
    private boolean _recursive;

    public AllInstancesOfTypeProvider(boolean findSubClassesAlso, boolean recursive) {
        this._findSubClassesAlso = findSubClassesAlso;
        this._recursive = recursive;

    }

    /**
     * NOTE: There is no check if given <code>theRoot</code> is really inside a model.
     * Returns an empty list if <code>theRoot</code> is null.
     */
    @Deprecated
    public List<MDFObject> getAllInstancesOfType(MDFObject theRoot, String theType) {
        // A null root yields the immutable empty list before the outermost package is looked up,
        // so callers must not add to this result.
        if (theRoot == null) {
            return Collections.emptyList();
        }
        Class<? extends MDFObject> mdfClass = getClassFromTypeName(theRoot, theType);
        return getAllInstancesOfTypeInternal(theRoot, mdfClass);
    }

    @Deprecated
    public List<MDFObject> getAllInstancesOfType(MDFObject theRoot, Class<? extends MDFObject> theTypeClass) {
        if (theRoot == null) {
            return Collections.emptyList();
        }
        return getAllInstancesOfTypeInternal(theRoot, theTypeClass);
    }

    private List<MDFObject> getAllInstancesOfTypeInternal(MDFObject theRoot, Class<? extends MDFObject> mdfClass) {

        MDFOutermostPackage outermostPackage = theRoot.mdfGetOutermostPackage();
        // The hint is sent before either branch, so recursive and non-recursive lookups both give
        // the database the traversal hint.
        outermostPackage.getDB().hintSubtreeTraverse(theRoot);

        if (_recursive) {
            return getSubModelInstances(theRoot, mdfClass);
        }

        // With subtypes, any instance of the class matches. Otherwise the object's interface class
        // must equal the class exactly, so an instance of a subinterface is dropped.
        Predicate<MDFObject> filterCondition;
        if (_findSubClassesAlso) {
            filterCondition = mdfClass::isInstance;
        } else {
            filterCondition = child -> mdfClass.equals(child.mdfGetInterfaceClass());
        }

        return theRoot.children().filter(filterCondition).collect(Collectors.toList());
    }

    private List<MDFObject> getSubModelInstances(MDFObject theRoot, Class<? extends MDFObject> mdfClass) {
        MDFOutermostPackage outermostPackage = theRoot.mdfGetOutermostPackage();
        // find sub model instances
        ISubModelContextKnowledge subModelContextKnowledge = outermostPackage.getMDFMetamodelMetadata()
                .getSubModelContextKnowledge();

        Iterable<? extends MDFObject> returnedIterable;
        // The subtype flag chooses between collectAllOfType and collectAllOfClass and is also
        // passed through as an argument.
        if (_findSubClassesAlso) {
            returnedIterable = subModelContextKnowledge.collectAllOfType(mdfClass, theRoot, false, _findSubClassesAlso,
                    null);
        } else {
            returnedIterable = subModelContextKnowledge.collectAllOfClass(mdfClass, theRoot, false, _findSubClassesAlso,
                    null);
        }
        // Copying the iterable into a new list gives callers a List, matching the non-recursive
        // branch.
        List<MDFObject> instances = new ArrayList<>();
        returnedIterable.forEach(instances::add);
        return instances;
    }

    private static Class<? extends MDFObject> getClassFromTypeName(MDFObject theRoot, String theType) {
        MDFOutermostPackage outermostPackage = theRoot.mdfGetOutermostPackage();

        return outermostPackage.getBridge().getXMIReader().getClass4LocalName(theType);
    }
}
