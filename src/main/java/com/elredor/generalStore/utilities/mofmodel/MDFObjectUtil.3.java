package com.elredor.generalStore.utilities.mofmodel;
import aquintos.log.Log;
import aquintos.mdf.exception.MDFUnkownClassException;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;
import aquintos.mmregistry.IMetamodelMetadata;
import aquintos.mmregistry.MetamodelMetadataServiceHelper;
import aquintos.utilities.concurrent.CallableAdapter;
import com.elredor.generalStore.utilities.mofmodel.collector.DepthFirstMDFObjectCollector;
import com.vector.annotations.obfuscation.Keep;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import ru.novosoft.mdf.ext.MDFBaseObject;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.AllInstancesOfTypeProvider;

/**
 * Static helpers for MDF/JMI model objects: containment subtree traversal, reduction of object
 * sets to their topmost containers, instance lookup by type, and metaclass queries.
 */
@Keep
public class MDFObjectUtil
{

    /**
     * Gathers the complete subtree of an MDFObject into the passed collection in depth-first order.
     * 
     * Using this method copies all children out of the database into memory. This can be slow in case of
     * large data sets.
     * 
     * @param startObject the {@link MDFObject} at the root of the subtree to gather
     * @param toSaveTo the collection the children shall be put into
     * @param preLoadSubTree whether the database shall be hinted to preload the complete subtree first
     */
    public static void getAllChildren(MDFObject startObject, Collection<MDFObject> toSaveTo, boolean preLoadSubTree)
    {
        // A null target makes the call a silent no-op, and the subtree is then not traversed at
        // all.
        if (toSaveTo == null)
            return;
        
        // The hint is issued before traversal so the database can fetch the subtree up front
        // instead of object by object.
        if (preLoadSubTree)
            startObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(startObject);
        
        // No visited set is kept. Every object popped is added before its contents are pushed, so
        // a container always precedes its contents in toSaveTo.
        Deque<MDFObject> stack = new ArrayDeque<MDFObject>();     
        stack.push(startObject);
       
        while(!stack.isEmpty())  
        {  
           MDFObject object = stack.pop();     
           // The start object itself is included, unlike executeForEachChild, which skips it.
           toSaveTo.add(object);          
           Set<MDFObject> mdfGetElementContents = object.mdfGetElementContents();
           stack.addAll(mdfGetElementContents);
        } 
    }
    
    /**
     * Gathers the elements of the subtree of startObject that satisfy the given criteria into the passed
     * collection, using a {@link DepthFirstMDFObjectCollector}.
     * 
     * Using this method copies all children out of the database into memory. This can be slow in case of
     * large data sets.
     * 
     * @param startObject
     *            the {@link MDFObject} at the root of the subtree to gather
     * @param toSaveTo
     *            the collection the children shall be put into
     * @param acceptCriterion
     *            criterion whether children shall be accepted, may be null
     * @param stopCriterion
     *            the criterion whether a collection of a given object shall be avoided at a given node. may be null
     */
    public static void getAllChildrenThatSatisfy(MDFObject startObject, Collection<MDFObject> toSaveTo,
        @Nullable Predicate<? super MDFObject> acceptCriterion,
        @Nullable Predicate<? super MDFObject> stopCriterion)
    {
        if (toSaveTo == null)
            return;
        
        DepthFirstMDFObjectCollector<MDFObject> collector = DepthFirstMDFObjectCollector.create(acceptCriterion, stopCriterion);
        collector.collect(startObject, toSaveTo);
    }
    
    /**
     * Same as {@link #getAllChildrenThatSatisfy(MDFObject, Collection, Predicate, Predicate)} but only
     * elements of type interfaceClass will be added to the returned collection.
     * 
     * @param startObject
     * @param interfaceClass
     * @param acceptCriterion
     *            criterion whether children shall be accepted, may be null
     * @param stopCriterion
     *            the criterion whether a collection of a given object shall be avoided at a given node. may be null
     * @return the collected elements
     */
    public static <T extends MDFObject> Collection<T> getAllChildrenOfTypeThatSatisfy(MDFObject startObject,
        Class<T> interfaceClass, @Nullable Predicate<? super T> acceptCriterion,
        @Nullable Predicate<? super MDFObject> stopCriterion)
    {
        DepthFirstMDFObjectCollector<T> collector = new DepthFirstMDFObjectCollector<T>(interfaceClass, acceptCriterion, stopCriterion);
        Collection<T> toSaveTo = new ArrayList<T>();
        collector.collect(startObject, toSaveTo);
        return toSaveTo;
    }

    /**
     * Same as {@link #getAllChildrenOfTypeThatSatisfy(MDFObject, Class, Predicate, Predicate)} except for that
     * it returns the subtrees of a set of objects.
     * 
     * @param startObjects
     * @param interfaceClass
     * @param acceptCriterion
     *            criterion whether children shall be accepted, may be null
     * @param stopCriterion
     *            the criterion whether a collection of a given object shall be avoided at a given node. may be null
     * @return the collected elements
     */
    public static <T extends MDFObject> Collection<T> getAllChildrenOfTypeThatSatisfy(Set<? extends MDFObject> startObjects, Class<T> interfaceClass,
        @Nullable Predicate<? super T> acceptCriterion, @Nullable Predicate<? super MDFObject> stopCriterion)
    {
        // A single collector is reused for all start objects. The HashSet keeps an object found in
        // overlapping subtrees only once.
        DepthFirstMDFObjectCollector<T> collector = new DepthFirstMDFObjectCollector<T>(interfaceClass, acceptCriterion, stopCriterion);
        // Unlike the single-root variant, the result has no order and no duplicates.
        Collection<T> toSaveTo = new HashSet<T>();
        for (MDFObject startObject : startObjects)
        {
            collector.collect(startObject, toSaveTo);
        }
        return toSaveTo;
    }
    
    
    /**
     * Same as getAllChildrenThatSatisfy, but matches are recorded in the given BitSet through the
     * collector's BitSet overload. A null BitSet makes the call a no-op.
     */
    public static void getXmiIdsOfAllChildrenThatSatisfy(MDFObject startObject, BitSet toSaveToBitSet, @Nullable Predicate<MDFObject> acceptCriterion,
        @Nullable Predicate<MDFObject> stopCriterion)
    {
        if (toSaveToBitSet == null)
            return;
        
        DepthFirstMDFObjectCollector<MDFObject> collector = DepthFirstMDFObjectCollector.create(acceptCriterion, stopCriterion);
        collector.collect(startObject, toSaveToBitSet);
    }
    

    /**
     * runs the callable for every child of the artifact
     * 
     * @param artifact
     * @param callable
     * @throws T_CallException
     */
    public static <T_CallException extends Exception> void executeForEachChild(MDFObject artifact,
        final CallableAdapter<Void, MDFObject, T_CallException> callable) throws T_CallException
    {
        // Preloads the whole subtree before the per-child calls start.
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        // skip the artifact itself, only its children are visited
        Iterable<MDFObject> subtree = ()-> artifact.subtree().skip(1).iterator();
        
        // The same callable instance is reused: setInput replaces the previous element before each
        // call. An exception from call stops the iteration and propagates to the caller.
        for (MDFObject element : subtree)
        {
            callable.setInput(element);
            callable.call();
        }
    }

    /**
     * Same as {@link #executeForEachChild(MDFObject, CallableAdapter)} but no Exception will be thrown and no returned objects
     * are allowed.
     * 
     * @param artifact
     * @param consumer
     */
    public static void executeForEachChild(MDFObject artifact, final Consumer<MDFObject> consumer)
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        // Visits the same elements as the CallableAdapter variant, skipping the artifact itself.
        artifact.subtree().skip(1).forEach(consumer::accept);
    }
    
    
    /**
     * get MDF class class from a {@link MofClass}.
     * 
     * @param someRefObject
     *            a {@link MDFObject} intance from the {@link MDFOutermostPackage} where you want the MDFClass
     *            class for. Might not have to be a instance of the class, but the class has to be loaded into
     *            the outermost package of this {@link MDFObject}
     * 
     * @param metaClass
     *            the MOF class model representation of the class you want to get the MDFClass class for. Might
     *            not have to be the class of the object
     * @return instance of {@link MDFClass} subinterface class
     */
    public static Class<? extends MDFClass<?>> getClassClass(MDFObject someRefObject, MofClass metaClass)
    {
        MDFOutermostPackage outermost = someRefObject.mdfGetOutermostPackage();
        return getClassClass(outermost, metaClass);
    }

    /**
     * get MDF class class from a {@link MofClass}.
     * 
     * @param outermost
     *            a {@link MDFOutermostPackage} where you want the MDFClass class for
     * 
     * @param metaClass
     *            the MOF class model representation of the class you want to get the MDFClass class for. Might
     *            not have to be the class of the object
     * @return instance of {@link MDFClass} subinterface class
     */
    public static Class<? extends MDFClass<?>> getClassClass(MDFOutermostPackage outermost, MofClass metaClass)
    {
        // The cast requires an outermost that implements IInternalMDFOutermostPackage; any other
        // MDFOutermostPackage fails here with a ClassCastException.
        IInternalMDFOutermostPackage internal = (IInternalMDFOutermostPackage) outermost;
        Class<?> classClass = internal.getClassClass(metaClass);
        // asSubclass throws a ClassCastException if the resolved class is not an MDFClass subtype.
        Class<? extends MDFClass<?>> ret = classClass.asSubclass(MDFClass.class);
        return ret;
    }

    /**
     * get MDF class class of the meta class of the given object.
     * 
     * @param someRefObject
     * @return instance of {@link MDFClass} subinterface class
     */
    public static Class<? extends MDFClass<?>> getClassClass(MDFObject someRefObject)
    {
        // Requires the object's meta object to be a MofClass.
        MofClass metaClass = (MofClass) someRefObject.refMetaObject();
        return getClassClass(someRefObject, metaClass);
    }
    
    /**
     * method for sort MDF objects according to their containment, placing containers before contained objects
     * 
     * @return List<MDFObject> of sorted according to descent order
     */
    public static List<MDFObject> putListAccordingDescentOrder(List<MDFObject> theMDFObjects)
    {
        // Works on a copy, so the caller's list is never modified. Each pass starts at the first
        // remaining element and climbs to any remaining element that contains it. Because
        // containment is transitive, the element a pass ends on has no container left in the list.
        // Example: with a containing b and b containing c, the input [c, a, b] gives [a, b, c].
        // When no element contains another, the original order is kept. The cost is quadratic in
        // the list size, and each isDescendant call walks the container chain.
        List<MDFObject> list = new ArrayList<MDFObject>(theMDFObjects);
        List<MDFObject> orderedList = new ArrayList<MDFObject>();
        while (!list.isEmpty())
        {
            MDFObject ancestor = list.get(0);
            for (MDFObject obComp : list)
            {
                // isDescendant(ancestor, obComp) is true when obComp contains ancestor, so
                // ancestor moves up to that container. Comparing an element with itself yields
                // false.
                if (isDescendant(ancestor, obComp))
                    ancestor = obComp;
            }
            // Removes only the first equal occurrence, so a duplicate in the input appears once
            // per occurrence in the result.
            list.remove(ancestor);
            orderedList.add(ancestor);
        }
        return orderedList;
    }
    
    
    /**
     * Calculates a collection of RefObjects that are root elements of disjunct sub trees and cleans out not
     * required childs.
     * 
     * @param theObjects
     * @return the objects that have no container among theObjects
     */
    public static <T_Result extends MDFObject> Collection<T_Result> getRootsOfDisjunctSubtreesAndDeleteChilds(
        Collection<T_Result> theObjects)
    {
        // Containers are matched by XMI id, not by identity. Objects already removed from the
        // model are left out of this map, so they never count as containers. They are still
        // checked themselves below, and they are kept when no container is found.
        Map<String, T_Result> xmi2Objs = new HashMap<String, T_Result>();
        for (T_Result obj : theObjects)
        {
            if (obj.mdfIsRemoved())
                continue;
            xmi2Objs.put(obj.getXMIID(), obj);
        }

        // Nothing is deleted from the model. Contained objects are only left out of the returned
        // collection.
        Set<T_Result> objToBeremoved = new HashSet<T_Result>();
        for (T_Result currentobj : theObjects)
        {
            MDFObject parent = currentobj.refImmediateComposite();
            while (parent != null)
            {
                if (xmi2Objs.get(parent.getXMIID()) != null)
                {
                    objToBeremoved.add(currentobj);
                    break;
                }
                parent = parent.refImmediateComposite();
            }
        }

        // When nothing is filtered out, the input collection itself is returned rather than a
        // copy. Changes the caller makes to the result then also change its input.
        if (!objToBeremoved.isEmpty())
        {
            // Keeps the input order and any duplicates of the surviving objects.
            List<T_Result> result = new ArrayList<T_Result>();
            for (T_Result refObject : theObjects)
            {
                if (!objToBeremoved.contains(refObject))
                    result.add(refObject);
            }
            return result;
        }

        return theObjects;
    }
    
    /**
     * Returns a set of objects that are roots of trees consisting of exactly everything from artifacts, no
     * less and no more. If none of the elements in artifacts are parents of anything in artifacts, nothing is
     * removed, thus all of artifacts are returned. If artifacts contains element that are a parent of another
     * element in it, only the topmost ancestor is returned.
     * 
     * @param artifacts
     *            collection of artifacts (possibly with duplicates)
     * @return set of roots (without duplicates)
     */
    public static <T extends MDFObject> Set<T> extractRoots(Collection<T> artifacts)
    {
        // The HashSet removes duplicates, and a set of zero or one element is returned unchanged.
        Set<T> roots = new HashSet<T>(artifacts);
        if (roots.size() > 1)
        {
            Iterator<T> it = roots.iterator();
            while (it.hasNext())
            {
                T possibleRoot = it.next();
                MDFObject parent = possibleRoot.refImmediateComposite();
                while (parent != null)
                {
                    // Elements are removed from roots during iteration, but the walk continues up
                    // to the top of the chain. The topmost ancestor is never removed, and it lies
                    // on the chain of every element it contains, so all contained elements are
                    // still found regardless of iteration order.
                    if (roots.contains(parent))
                    {
                        // Removing through the iterator is required here, because removing from
                        // the set directly would make the next call to next() throw a
                        // ConcurrentModificationException.
                        it.remove();
                        break;
                    }
                    parent = parent.refImmediateComposite();
                }

            }
        }
        return roots;
    }


    /**
     * Checks whether mdfObject is contained, directly or indirectly, in theComparedMDFObj.
     * 
     * @param mdfObject
     *            object whose containers are checked
     * @param theComparedMDFObj
     *            the possible container
     * @return true, if theComparedMDFObj is a container of mdfObject, false otherwise (also if both are the same)
     */
    public static boolean isDescendant(MDFObject mdfObject, MDFObject theComparedMDFObj)
    {
        MDFObject theMDFObject = mdfObject;
        // Identity comparison (==) is used here, while isDeepComposite compares with equals. An
        // object is never its own descendant.
        if (theMDFObject == theComparedMDFObj)
            return false;

        // Ends at the top of the containment chain. This assumes containment has no cycles.
        while (true)
        {
            if (theMDFObject.refImmediateComposite() == null)
                return false;
            theMDFObject = theMDFObject.refImmediateComposite();
            if (theMDFObject == theComparedMDFObj)
                return true;
        }
    }
    
    /**
     * Gather all instances of a class.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @return all instances of the type
     */
    @Deprecated
    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypeUntyped(MDFOutermostPackage outerMost,
            Class<? extends RefClass> type)
    {
        RefClass typeClass =
            (RefClass) (outerMost.getMetaObject(type));
        return (typeClass.refAllOfType());
    }
    
    
    /**
     * Gather all instances of a class.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @return all instances of the type
     */
    @Deprecated
    public static <T_RefObject extends MDFObject>
                                                 Collection<T_RefObject>
                                                 getAllOfType(MDFOutermostPackage outerMost,
                                                              Class<? extends MDFClass<T_RefObject>> type)
    {
        MDFClass<T_RefObject> typeClass = outerMost.getMetaObjectProxy(type);
        return ( typeClass.refAllOfType());
    }
    
    /**
     * Gather all exact instances of a class.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @return all exact instances of the type
     */
    @Deprecated
    private static <T_RefObject extends MDFObject>
                                                 Collection<T_RefObject>
                                                 getAllOfExactType(MDFOutermostPackage outerMost,
                                                              Class<? extends MDFClass<T_RefObject>> type)
    {
        MDFClass<T_RefObject> typeClass = outerMost.getMetaObjectProxy(type);
        // refAllOfClass returns exact instances only, whereas refAllOfType in the public variants
        // also includes subtype instances.
        return ( typeClass.refAllOfClass());
    }
    
	/**
	 * Returns all exact instances of the given type which are in the composite subtree of the given parent{@link RefObject}. 
	 * 
	 * @param <T_RefObject>
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @return unmodifiable collection of the matching instances
	 */
	public static <T_RefObject extends MDFObject>
			Collection<T_RefObject> getAllOfExactType(MDFOutermostPackage outerMost,
					Class<? extends MDFClass<T_RefObject>> type, RefObject parent) {
		// Loads every exact instance in the outermost and then filters by the parent's subtree.
		// The cost therefore grows with the whole model, not with the subtree. Subtype instances
		// are excluded because refAllOfClass returns exact instances only.
		Collection<T_RefObject> allExactOfType = null;
		allExactOfType = getAllOfExactType(outerMost, type);
		Collection<T_RefObject> returnList = new ArrayList<T_RefObject>();
		for (T_RefObject refObject : allExactOfType) {
			// parent must be an MDFObject, otherwise a ClassCastException is thrown. parent itself
			// is never included in the result.
			boolean deepComposite = isDeepComposite((MDFObject) parent, refObject);
			if (deepComposite) {
				returnList.add(refObject);
			}
		}

		return Collections.unmodifiableCollection(returnList);
	}


    
    /**
     * Gather all instances of a class within the given {@link MDFOutermostPackage}. First it is tested if
     * the outerMost actually contains the desired class, then all instances of the class are gathered. If
     * the outerMost does not contain the desired class, an empty list is returned.
     * Calling this method has at least the rather large cost of faulting the complete outermost into memory.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @return all instances of the type
     */
    @Deprecated
    public static <T_RefObject extends RefObject>
                                                 Collection<T_RefObject>
                                                 getAllOfTypeSafeUntyped(MDFOutermostPackage outerMost,
                                                                 Class<? extends RefClass> type)
    {
        if (!MDFObjectUtil.isClassInOutermostUntyped(outerMost, type))
            return Collections.emptyList();
            
        return MDFObjectUtil.getAllOfTypeUntyped(outerMost, type);
    }
    
    /**
     * Gather all instances of a class within the given {@link MDFOutermostPackage}. First it is tested if
     * the outerMost actually contains the desired class, then all instances of the class are gathered. If
     * the outerMost does not contain the desired class, an empty list is returned. 
     * Calling this method has at least the rather large cost of faulting the complete outermost into memory.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @return all instances of the type
     */
    public static <T_RefObject extends MDFObject>
                                                 Collection<T_RefObject>
                                                 getAllOfTypeSafe(MDFOutermostPackage outerMost,
                                                                  Class<? extends MDFClass<T_RefObject>> type)
    {
        // Checking first makes an unknown class give an empty list instead of the exception from
        // getMetaObjectProxy. That empty list is immutable.
        if (!MDFObjectUtil.isClassInOutermost(outerMost, type))
            return Collections.emptyList();
            
        return MDFObjectUtil.getAllOfType(outerMost, type);
    }
    
    /**
     * Tries to get the first instance of the given typ.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     * @return the first instance of the type. null if there is none.
     */
    public static <T_RefObject extends MDFObject>
                                                 T_RefObject
                                                 getFirstOfTypeSafe(MDFOutermostPackage outerMost,
                                                                    Class<? extends MDFClass<T_RefObject>> type)
    {
        Collection<T_RefObject> collection = getAllOfTypeSafe(outerMost, type);
        // The null check is defensive, since getAllOfTypeSafe returns either an empty list or the
        // result of refAllOfType.
        if (collection == null || collection.isEmpty())
            return null;
        
        // "First" is whatever the collection's iterator yields first. No ordering is applied.
        return collection.iterator().next();
    }

    /**
     * Returns all instances of the given type which are loaded into memory from the outermost package. If no instances
     * have been loaded in the outermostpackage, it returns an empty collection. If the outermost does not contain the
     * class, an empty collection is returned as well.
     * The type A subclass of the interface which is defined in the outermost.<br/>
     * To get the correct class of the type it is recommended to use the ModeBridge, or the following:<br/>
     * Example Usage:<br/>
     * Class&lt;? extends MDFClass&lt;Instrument&gt;&gt; type;<br/>
     * Generic<sub>Bridge</sub>ModelBridgeEObjectModel bridge;<br/>
     * Class&lt;?&gt; typeClass = bridge.getClassClassFromInterface(&gt;Instrument.Instrument&lt;);<br/>
     * this.type = typeClass.asSubclass(MDFClass.class);
     *
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @return the loaded instances of the type
     */
    public static <T_RefObject extends MDFObject>
                                                 Collection<T_RefObject>
                                                 getAllLoadedOfTypeSafe(MDFOutermostPackage outerMost,
                                                                        Class<? extends MDFClass<T_RefObject>> type)
    {
        if (!MDFObjectUtil.isClassInOutermost(outerMost, type))
            return Collections.emptyList();

        return MDFObjectUtil.getAllLoadedOfType(outerMost, type);
    }

    private static boolean isClassInOutermostUntyped(MDFOutermostPackage outerMost, Class<? extends RefClass> type)
    {
        ClassLoader classLoader = type.getClassLoader();
        Class<?> loadedClass;
        try
        {
            // The type is re-resolved by name through its own class loader.
            // MDFUnkownClassException and ClassNotFoundException both mean the class is absent and
            // yield false. Any other exception propagates.
            loadedClass = classLoader.loadClass(type.getName());
            if(outerMost.getMetaObject(loadedClass) != null)
                return true;
        }
        catch (MDFUnkownClassException | ClassNotFoundException e)
        {
            // ignore
        }
        return false;
    }
    
    public static <T extends MDFObject> boolean isClassInOutermost(MDFOutermostPackage outerMost, Class<? extends MDFClass<T>> type)
    {
        ClassLoader classLoader = type.getClassLoader();
        Class<? extends MDFClass<T>> loadedClass;
        try
        {
            // Unchecked cast. The class loaded by name is assumed to be the same MDFClass subtype
            // that was passed in.
            loadedClass = (Class<? extends MDFClass<T>>) classLoader.loadClass(type.getName());
            if(outerMost.getMetaObjectProxy(loadedClass) != null)
                return true;
        }
        catch (MDFUnkownClassException | ClassNotFoundException e)
        {
            // ignore
        }
        return false;
    }

    /**
     * 
     * Returns the classes of the mandatory meta classes of the metamodel of the given outermost package.<br/>
     * If the metamodel metadata is not MDF metadata, an empty collection is returned. Classes that cannot be found
     * are logged and skipped.
     * 
     * @param outermostPackage
     * 
     * @return the classes of the mandatory meta classes
     */
    public static Collection<Class<?>> getMandatoryTypesAsClass(MDFOutermostPackage outermostPackage)
    {
        // FrameworkUtil.getBundle returns null when this class was not loaded from an OSGi bundle.
        // Outside a framework this line therefore throws a NullPointerException.
        BundleContext bundleContext = FrameworkUtil.getBundle(MDFObjectUtil.class).getBundleContext();

        @Nullable
        ServiceReference<IMetamodelMetadata> serviceReference = null;
        try
        {
            serviceReference = MetamodelMetadataServiceHelper.getServiceReference(bundleContext,
                                                                                  outermostPackage.getBridge().getMetamodelIdentifier());
            IMetamodelMetadata metamodelMetadata = bundleContext.getService(serviceReference);
            if (metamodelMetadata instanceof IMDFMetamodelMetadata)
            {
                Collection<String> mandatoryMetaClasses = ((IMDFMetamodelMetadata) metamodelMetadata).getMandatoryMetaClasses();

                Collection<Class<?>> typesToLoad = new ArrayList<Class<?>>();
                for (String type : mandatoryMetaClasses)
                {
                    try
                    {
                        Class<?> classForName = outermostPackage.getBridge().getClassForName(type);
                        typesToLoad.add(classForName);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // A mandatory class that cannot be resolved is logged and skipped. The
                        // remaining classes are still returned.
                        Log.logException("", e);//$NON-NLS-1$
                    }
                }
                return typesToLoad;
            }
        }
        finally
        {
            // Runs on every exit path: the return of the collected types, the fall-through for
            // non-MDF metadata, and exceptions. This ensures the service obtained via getService
            // is always released again.
            if (serviceReference != null)
            {
                bundleContext.ungetService(serviceReference);
            }
        }

        // Reached when the metadata is not MDF metadata. The returned empty list is immutable.
        return Collections.emptyList();
    }
    
    /**
     * Returns all instances of the given type which are loaded into memory the outermost package. If no instances have
     * been loaded in the outermostpackage, it returns an empty collection.
     * 
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more loaded instances shall be found. To get the correct class of the type it
     *            is recommended to use the ModeBridge, or the following:<br/>
     *            Class&lt;? extends MDFClass&lt;Instrument&gt;&gt; type;<br/>
     *            Generic<sub>Bridge</sub>ModelBridgeEObjectModel bridge;<br/>
     *            Class&lt;?&gt; typeClass =
     *            bridge.getClassClassFromInterface(&gt;Instrument.Instrument&lt;);<br/>
     *            this.type = typeClass.asSubclass(MDFClass.class);
     * @return the loaded instances of the type
     */
    public static <T_RefObject extends MDFObject>
                                                 Collection<T_RefObject>
                                                 getAllLoadedOfType(MDFOutermostPackage outerMost,
                                                                    Class<? extends MDFClass<T_RefObject>> type)
    {
        MDFClass<T_RefObject> typeClass = outerMost.getMetaObjectProxy(type);
        return (typeClass.refAllLoadedOfType());
    }
    
    /**
     * Gather all instances of a class. Which are in the subtree of the given parent {@link RefObject}.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more instances shall be found.
     * @param parent
     *            the parent of which the subtree will be searched for the class of which one or more instances shall be found.
     * @return unmodifiable collection of the matching instances
     */
    @Deprecated
    public static <T_RefObject extends MDFObject>
    Collection<T_RefObject> getAllOfType(
            MDFOutermostPackage outerMost,
            Class<? extends MDFClass<T_RefObject>> type, RefObject parent) {

    	return getAllOfType(outerMost, type, parent, false);
    }

    /**
     * Returns all instances of the given type which are loaded into memory the outermost package. If no instances have
     * been loaded in the outermostpackage, it returns an empty collection.
     * Which are in the subtree of the given parent {@link RefObject}.
     * 
     * @param <T_RefObject>
     * @param outerMost
     * @param type
     *            the class of which one or more loaded instances shall be found. To get the correct class of the type it
     *            is recommended to use the ModeBridge, or the following:<br/>
     *            Class&lt;? extends MDFClass&lt;Instrument&gt;&gt; type;<br/>
     *            Generic<sub>Bridge</sub>ModelBridgeEObjectModel bridge;<br/>
     *            Class&lt;?&gt; typeClass =
     *            bridge.getClassClassFromInterface(&gt;Instrument.Instrument&lt;);<br/>
     *            this.type = typeClass.asSubclass(MDFClass.class);
     * @param parent
     *            the parent of which the subtree will be searched for the class of which one or more instances shall be found.
     * @return unmodifiable collection of the matching instances
     */
    @Deprecated
    public static <T_RefObject extends MDFObject>
    Collection<T_RefObject> getAllLoadedOfType(
            MDFOutermostPackage outerMost,
            Class<? extends MDFClass<T_RefObject>> type, RefObject parent) {

    	return getAllOfType(outerMost, type, parent, true);
    }
    
    /**
     * Gather all instances of a class. Which are in the subtree of the given parent {@link RefObject} (if onlyLoaded is false).<br/>
     * <br/>
     * Returns all instances of the given type which are loaded into memory the outermost package. If no instances have
     * been loaded in the outermostpackage, it returns an empty collection.
     * Which are in the subtree of the given parent {@link RefObject} (if onlyLoaded is true).
     * 
     * @param outerMost
     *            MDFOutermostPackage representing the MDFModel that the MDFClass type to find belongs to.
     * @param type
     *            MDFClass to find all instances of
     * @param parent
     *            the parent of which the subtree will be searched for the class of which one or more instances shall be found.
     * @param onlyLoaded
     *            only return the objects that are already loaded (true) or may load all for refAllOfType(false)
     * @return list of all elements in the composite sub tree of the parent matching the given class
     */
    @Deprecated
    public static <T_RefObject extends MDFObject>
                                                 Collection<T_RefObject>
                                                 getAllOfType(MDFOutermostPackage outerMost,
                                                              Class<? extends MDFClass<T_RefObject>> type,
                                                              final RefObject parent, final boolean onlyLoaded)
    {
        Collection<T_RefObject> allOfType = null;
        // onlyLoaded selects refAllLoadedOfType, which avoids loading further objects, over
        // refAllOfType.
        if(onlyLoaded)
        	allOfType = getAllLoadedOfType(outerMost, type);
        else
        	allOfType = getAllOfType(outerMost, type);
        Collection<T_RefObject> returnList = new ArrayList<T_RefObject>();
        for (T_RefObject refObject : allOfType)
        {
            boolean deepComposite = isDeepComposite((MDFObject) parent, refObject);
            if (deepComposite)
                returnList.add(refObject);
        }
        // The filtered list is wrapped, so callers cannot modify the result.
        return (Collections.unmodifiableCollection(returnList));
    }

    public static boolean isDeepComposite(MDFObject parent, MDFObject child)
    {
        // Starts at the child's container, so the child never counts as its own composite. A null
        // parent never matches, so the result is false.
        MDFObject parentObject = child.refImmediateComposite();
        while (parentObject != null)
        {
            if (parentObject.equals(parent)) {
                return true;
            }
            parentObject = parentObject.refImmediateComposite();
        }
        return false;
    }

    /**
     * 
     * !!!!!!!!<br/>
     * The usage of this method is not granted to provide any performance benefits compared to cached results <br/>
     * So be sure to test the costs before you decide to use it like this!<br/>
     * !!!!!!!!<br/>
     * 
     * Gathers all instances of a class represented by its namespace-prefixed local name within a given composite
     * hierarchy.
     * 
     * @param theType
     *            namespace-prefixed local class name
     * @param theRoot
     *            root object describing the composite hierarchy
     * @param findSubClassesAlso true, if subclasses of the given type should also be returned
     * 
     * 
     * @return list of instances
     */
    public static List<MDFObject> getAllInstancesOfType(String theType, MDFObject theRoot, boolean findSubClassesAlso)
    {
    	// Delegates with recursive set to true.
    	return getAllInstancesOfType(theType, theRoot, findSubClassesAlso, true);
    }

	/**
	 * 
	 * !!!!!!!!<br/>
	 * The usage of this method is not granted to provide any performance benefits compared to cached results <br/>
	 * So be sure to test the costs before you decide to use it like this!<br/>
	 * !!!!!!!!<br/>
	 * 
	 * Gathers all instances of a class represented by its namespace-prefixed local name within a given composite
	 * hierarchy.
	 * 
	 * @param theType namespace-prefixed local class name
	 * @param theRoot root object describing the composite hierarchy
	 * @param findSubClassesAlso true, if subclasses of the given type should also be returned
	 * @param recursive find all subtypes in subtypes
	 * 
	 * @return list of instances
	 */
	@Deprecated
	public static List<MDFObject> getAllInstancesOfType(String theType, MDFObject theRoot, boolean findSubClassesAlso, boolean recursive)
	{
		AllInstancesOfTypeProvider provider = new AllInstancesOfTypeProvider(findSubClassesAlso, recursive);
	    return provider.getAllInstancesOfType(theRoot, theType);
	}

    /**
     * 
     * !!!!!!!!<br/>
     * The usage of this method is not granted to provide any performance benefits compared to cached results <br/>
     * So be sure to test the costs before you decide to use it like this!<br/>
     * !!!!!!!!<br/>
     * 
     * Gathers all instances of a class represented by its class (interface) within a given composite hierarchy.
     * 
     * @param theTypeClass class object describing the searched for type
     * @param theRoot root object describing the composite hierarchy
     * @param findSubClassesAlso true, if subclasses of the given type should also be returned
     * 
     * @return list of instances
     */
	@Deprecated
    public static List<MDFObject> getAllInstancesOfType(Class<?extends MDFObject> theTypeClass, MDFObject theRoot, boolean findSubClassesAlso)
    {
		// Delegates with recursive set to true.
		return getAllInstancesOfType(theTypeClass, theRoot, findSubClassesAlso, true);
    }
	
	/**
	 * 
	 * !!!!!!!!<br/>
	 * The usage of this method is not granted to provide any performance benefits compared to cached results <br/>
	 * So be sure to test the costs before you decide to use it like this!<br/>
	 * !!!!!!!!<br/>
	 * 
	 * Gathers all instances of a class represented by its class (interface) within a given composite hierarchy.
	 * 
	 * @param theTypeClass class object describing the searched for type
	 * @param theRoot root object describing the composite hierarchy
	 * @param findSubClassesAlso true, if subclasses of the given type should also be returned
	 * @param recursive find all subtypes in subtypes
	 * 
	 * @return list of instances
	 */
    @Deprecated
	public static List<MDFObject> getAllInstancesOfType(Class<?extends MDFObject> theTypeClass, MDFObject theRoot, boolean findSubClassesAlso, boolean recursive)
    {
		AllInstancesOfTypeProvider provider = new AllInstancesOfTypeProvider(findSubClassesAlso, recursive);
	    return provider.getAllInstancesOfType(theRoot, theTypeClass);
    }

    public static Reference getReferenceByName(MofClass mofClass, final String desiredReferenceName)
    {
        // Returns the first reference whose name matches exactly, or null if there is none.
        Set<Reference> references = MDFObjectUtil.getAllReferences(mofClass);
        for(Reference reference: references)
        {
            if(reference.getName().equals(desiredReferenceName))
            {
                return reference;
            }
        }
        return null;
    }
    
    public static Reference getReferenceByName(MDFObject mdfObject, final String desiredReferenceName)
    {
        // A null object gives null instead of an exception.
        if(mdfObject != null)
        {
            return getReferenceByName((MofClass) mdfObject.refMetaObject(), desiredReferenceName);
        }
        return null;
    }
    
     public static String getAttributeNLS(MDFObject mofClass, final String desiredAttributeName)
     {
         return getAttributeNLS((MofClass) mofClass.refMetaObject(), desiredAttributeName);
     }
     
    public static String getAttributeNLS(MofClass mofClass, final String desiredAttributeName)
    {
        // Returns the NLS name of the first attribute with an exactly matching name, or null if
        // none matches.
        Set<Attribute> attributes = MDFObjectUtil.getAllAttributes(mofClass);
        for(Attribute attribute: attributes)
        {
            if(attribute.getName().equals(desiredAttributeName))
            {
                return attribute.refNLSName();
            }
        }
        return null;
    }

    public static Attribute getAttributeByName(MofClass mofClass, final String desiredAttributeName)
    {
        Set<Attribute> attributes = MDFObjectUtil.getAllAttributes(mofClass);
        for(Attribute attribute: attributes)
        {
            if(attribute.getName().equals(desiredAttributeName))
            {
                return attribute;
            }
        }
        return null;
    }
    
   public static Attribute getAttributeByName(MDFObject mdfObject, final String desiredAttributeName)
   {
       // A null object gives null instead of an exception.
       if(mdfObject != null)
       {
           return getAttributeByName((MofClass) mdfObject.refMetaObject(), desiredAttributeName);
       }
       return null;
   }
    
    public static String getNLSNameOfType(Class<? extends RefClass> proxyClassInterface, RefObject object)
    {
        // object must be an MDFObject, otherwise a ClassCastException is thrown.
        MDFOutermostPackage outermost = ((MDFObject) object).mdfGetOutermostPackage();
        return getNLSNameOfType(proxyClassInterface, outermost);
    }
    
    public static String getNLSNameOfType(Class<? extends RefClass> proxyClassInterface, MDFOutermostPackage outermostPackage)
    {
        MDFBaseObject proxyClass = outermostPackage.getMetaObject(proxyClassInterface);
        return proxyClass.refNLSName();
    }
    
    // collects the non-abstract subtypes (including the types themselves) of the given interfaces
    public static Collection<Class<? extends MDFObject>> getConcreteSubTypes
        (Collection<Class<? extends RefObject>> interfacesClasses, MDFOutermostPackage outermostPackage)
    {
        // The HashSet prevents a subtype shared by several of the given interfaces from appearing
        // twice.
        Collection<Class<? extends MDFObject>> set = new HashSet<Class<? extends MDFObject>>();
        for (Class<? extends RefObject> sourceClass : interfacesClasses)
        {
            Class<? extends RefClass> classClassFromInterface = null;
            try
            {
                classClassFromInterface = outermostPackage.getModelBridge().getClassClassFromInterface(sourceClass);
            }
            catch (ClassNotFoundException e)
            {
                // An interface without a class class in this outermost is skipped without notice.
                continue;
            }
            MDFBaseObject proxyClass = outermostPackage.getMetaObject(classClassFromInterface);
            MofClass mofClass = (MofClass) proxyClass.refMetaObject();
            // The subtype set includes mofClass itself, so a concrete given type is returned too.
            List<MofClass> allSubtypes = new ArrayList<MofClass>(getAllSubTypes(mofClass));
            for (MofClass subType : allSubtypes)
            {
                if (!subType.isAbstract())
                {
                    // Resolved by local name and namespace URI together, so equally named classes
                    // from different namespaces stay distinct.
                    Class<?> activeConfigClass =
                        outermostPackage.getBridge().getClassFromLocalName(subType.getName(), getNsURI(subType));
                    // Subtypes without a Java class, or whose class is not an MDFObject, are left
                    // out.
                    if (activeConfigClass != null && MDFObject.class.isAssignableFrom(activeConfigClass))
                    {
                        Class<? extends MDFObject> asSubclass =
                            activeConfigClass.asSubclass(MDFObject.class);
                        set.add(asSubclass);
                    }
                }
            }
        }
        return set;
    }
    
    public static Collection<String> getAllSubTypesJustNames(MofClass mofClass)
    {
        // Collecting into a set merges subtypes that share a name, even when they come from
        // different namespaces.
        return getAllSubTypes(mofClass).stream().map(ModelElement::getName).collect(Collectors.toSet());
    }
    
    public static Collection<MofClass> getAllSubTypes(MofClass mofClass)
    {
        // A null class gives an immutable empty set.
        if(mofClass == null)
        {
            return Collections.emptySet();
        }
        
        Set<MofClass> allSubTypes = new HashSet<MofClass>();
        findAllSubTypes(mofClass, allSubTypes);
        
        return allSubTypes;
    }
    
    private static void findAllSubTypes(MofClass mofClass, Set<MofClass> allSubTypes)
    {
        // add returns false for a class already seen. A subtype reachable along several paths is
        // therefore expanded only once, and recursion stops there. The recursion depth equals the
        // depth of the subtype hierarchy.
        if(allSubTypes.add(mofClass))
        {
            for(MofClass subClass: mofClass.getSubtypes())
            {
                findAllSubTypes(subClass, allSubTypes);
            }
        }
    }


}
