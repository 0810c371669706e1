package com.elredor.generalStore.utilities.mofmodel;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;
import aquintos.utilities.Pair;
import com.vector.annotations.obfuscation.Keep;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.novosoft.mdf.ext.IMDFNameProvider;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

@Keep
public class MDFObjectUtil {

	public static boolean isEnumeratedAttribute(MDFObject mdf, String theAttributeName) {
		Collection<Attribute> attribs = getMetaClassInformation(mdf, Attribute.class, theAttributeName);
		// An unknown attribute name gives false. With several matches only the first one is
		// inspected.
		if (attribs.isEmpty()) {
			return false;
		}
		Attribute attrib = attribs.iterator().next();
		return attrib.getType() instanceof EnumerationType;
	}

	/**
	 * Gathers the names of all attributes of a given object
	 *
	 * @param object
	 *            The meta object
	 * @return The names of all attributes
	 */
	public static Collection<String> getAllAttributesNames(MDFObject object) {
		Collection<Attribute> metaObjects = getAllAttributeMetaObjects(object);
		// A HashSet, so a name declared by several types appears once and order is not kept.
		Collection<String> result = new HashSet<>();
		for (Attribute attrib : metaObjects) {
			result.add(attrib.getName());
		}
		return result;
	}

	/**
	 * Gathers the attribute meta objects of a given object
	 *
	 * @param mdf
	 *            The meta object
	 * @return The meta objects of all attributes
	 */
	public static Collection<Attribute> getAllAttributeMetaObjects(MDFObject mdf) {
		return getMetaClassInformation(mdf, Attribute.class, null);
	}

	public static MofClass getTypeClass(MDFObject objectMDF) {
		// Throws ClassCastException if the meta object is not a MofClass.
		return (MofClass) objectMDF.refMetaObject();
	}

	public static String getFullType(MDFObject mdf) {
		return mdf.mdfGetInterfaceClass().getCanonicalName();
	}

	/**
	 * Compiles a list of all possible names of roles, that represent a child-relation
	 * of the given object.
	 *
	 * @param object
	 *            an MOF/MDF object
	 * @return a list of role-names
	 */
	public static List<String> getAvailableChildrenRoleNames(MDFObject object) {
		return StreamSupport.stream(object.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN).spliterator(), false)
				.map(ref -> ref.getRelationInfo().getName()).collect(Collectors.toList());
	}

	/**
	 * Compiles a list of all possible child interfaces for the given object.
	 *
	 * @param object
	 *            an MOF/MDF object
	 * @return an immutable list of interfaces
	 */
	public static List<Class<? extends RefObject>> getAllChildrenInterfaces(MDFObject object) {
		List<Class<? extends RefObject>> allChildInterfaces = new ArrayList<>();

		List<String> childrenRoleNames = getAvailableChildrenRoleNames(object);
		for (String roleName : childrenRoleNames) {
			// A role name that makes the feature lookup throw IllegalArgumentException is skipped
			// rather than failing the whole list.
			try {
				Class<?> mdfGetFeatureType = object.mdfGetFeatureType(roleName);
				// A many-valued role reports a Collection as its feature type, so the element type
				// is fetched instead. Roles whose type is not a RefObject are then dropped.
				if (Collection.class.isAssignableFrom(mdfGetFeatureType)) {
					mdfGetFeatureType = object.mdfGetFeatureElementType(roleName);
				}
				if (RefObject.class.isAssignableFrom(mdfGetFeatureType)) {
					allChildInterfaces.add(mdfGetFeatureType.asSubclass(RefObject.class));
				}
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}

		// Callers receive a read-only view and cannot add interfaces.
		return Collections.unmodifiableList(allChildInterfaces);
	}

	public static boolean canBeParent(MDFObject child, MDFObject parent) {
		Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(child);
		for (Pair<AssociationEnd, AssociationEnd> pair : associationEnds) {
			// Only pairs whose second end is composite count. The child's feature of that end's
			// name must accept the parent instance itself.
			if (AggregationKindEnum.COMPOSITE.equals(pair.getValue2().getAggregation())) {
				Class<?> type = child.mdfGetFeatureType(pair.getValue2().getName());
				if (type.isInstance(parent)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isPossibleParentRoleName(MDFObject child, MDFObject targetParentObject, String roleName) {

		final MDFFeatureInfo featureInfo = child.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(roleName);

		// An unknown role gives no MDFRelationInfo (null also fails instanceof), so the answer is
		// false rather than an exception.
		if (!(featureInfo instanceof MDFRelationInfo)) {
			return false;
		}
		final MDFRelationInfo relationInfo = (MDFRelationInfo) featureInfo;
		// The check uses the runtime class of the parent object, so the relation's feature type
		// must accept that concrete implementation class.
		if (relationInfo.isToTargetIsComposite() && relationInfo.getFeatureType().isAssignableFrom(targetParentObject.getClass())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines all possible roles for a parent based on the child element.
	 *
	 * @param child
	 *            The child element
	 * @param targetParentObject
	 *            The parent element
	 * @return All possible roles (with nice interface classification)
	 */
	public static Collection<MDFRelationInfo> getAvailableParentRoles(MDFObject child, MDFObject targetParentObject) {
		Collection<MDFRelationInfo> availableParentRoles = new HashSet<>();
		final MDFRelationInfo[] parentRelations = targetParentObject.mdfGetClass().mdfGetRelationInfos();
		for (MDFRelationInfo parentRelation : parentRelations) {
			// Only relations of the parent whose source side is composite are candidates. The
			// child matches the opposite class type name by simple or qualified name.
			if (parentRelation.isToSourceIsComposite()) {
				String classTypeName = parentRelation.getOppositeRelationInfo().getClassTypeName();
				if (isSubtypeOf(child, classTypeName)) {
					availableParentRoles.add(parentRelation);
				}

			}
		}

		// The HashSet collapses relations found twice; callers get a read-only view.
		return Collections.unmodifiableCollection(availableParentRoles);
	}

	/**
	 * Determines all possible roles whose type offer this metaObject an extension point
	 *
	 * @param theMofObject
	 *            The metaObject
	 * @return All possible roles (without nice interface classification)
	 */
	public static List<String> getAvailableChildrenRoleNames(MofClass theMofObject) {

		List<String> childrenRoleNames = new LinkedList<>();

		Collection<MofClass> allTypes = getAllTypes(theMofObject);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);

					// A reference counts as a child role when the end returned by
					// getOppositeAssociationEnd is composite. getAvailableParentReferences tests
					// the referenced end itself instead.
					if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
						childrenRoleNames.add(myEnd.getName());
					}
				}
			}
		}

		return childrenRoleNames;
	}

	/**
	 * Determines all possible references to children of the metaclass of the given object
	 *
	 * @param mdf
	 *            The MOF/MDF object
	 * @return All possible references
	 */
	public static List<Reference> getAvailableChildrenReferences(MDFObject mdf) {
		return getAvailableChildrenReferences((MofClass) mdf.refMetaObject());
	}

	/**
	 * Determines all possible references to parents whose association ends offer this metaObject an extension point
	 *
	 * @param theMofClass
	 *            The metaObject
	 * @return All possible references
	 */
	public static List<Reference> getAvailableParentReferences(MofClass theMofClass) {
		List<Reference> parentRefs = new ArrayList<>();

		Collection<MofClass> allTypes = getAllTypes(theMofClass);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();

					if (myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
						parentRefs.add((Reference) cont);
					}
				}
			}
		}

		return parentRefs;
	}

	/**
	 * Determines all possible references to children whose association ends offer this metaObject an extension point
	 *
	 * @param theMofClass
	 *            The metaObject
	 * @return All possible references
	 */
	public static List<Reference> getAvailableChildrenReferences(MofClass theMofClass) {
		List<Reference> childrenRefs = new LinkedList<>();

		Collection<MofClass> allTypes = getAllTypes(theMofClass);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);

					if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
						childrenRefs.add((Reference) cont);
					}
				}
			}
		}

		return childrenRefs;
	}

	/**
	 * Determines all possible children whose association ends offer this metaObject an extension point
	 *
	 * @param theMofObject
	 *            The metaObject
	 * @return The types of all possible children
	 */
	public static List<Classifier> getAvailableChildrens(MofClass theMofObject) {
		List<Classifier> childrenRoleNames = new ArrayList<>();

		Collection<MofClass> allTypes = getAllTypes(theMofObject);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);

					if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
						childrenRoleNames.add(myEnd.getType());
					}
				}
			}
		}

		return childrenRoleNames;
	}

	/**
	 * Determines, whether the given multiplicity indicates cardinality of more than 1
	 *
	 * @param m
	 *            A {@link MultiplicityType}
	 * @return true if the cardinality is more than 1
	 */
	public static boolean isMultiple(MultiplicityType m) {
		// An upper bound of -1 denotes an unbounded multiplicity. So 0..1 gives false, while 0..5
		// and 1..* (upper -1) give true.
		if (m.getUpper() > 1 || m.getUpper() == -1) {
			return true;
		}

		return false;
	}

	/**
	 * Determines all possible children whose association ends offer this metaObject an extension point
	 *
	 * @param theMofObject
	 *            The metaObject
	 * @return The association ends of all possible children
	 */
	public static List<AssociationEnd> getAvailableChildrensAssociationEnd(MofClass theMofObject) {
		List<AssociationEnd> childrenRoleNames = new LinkedList<>();

		Collection<MofClass> allTypes = getAllTypes(theMofObject);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);

					if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
						childrenRoleNames.add(myEnd);
					}
				}
			}
		}

		return childrenRoleNames;
	}

	/**
	 * Fetches an attribute value of a MDFObject based on the name of the desired attribute.
	 *
	 * @param theSourceObject
	 *            The MDFObject to be queried
	 * @param theAttributeName
	 *            The attribute name
	 * @return the value of the corresponding attribute, or null if the attribute does not exist in the given MDFObject
	 */
	public static Object getAttributeValueFromMDFObject(MDFObject theSourceObject, String theAttributeName) {
		// null is returned both for a missing attribute and for an attribute whose value is null;
		// the two cases cannot be told apart here.
		Object value = null;
		try {
			value = theSourceObject.mdfGetValue(theAttributeName);
		} catch (IllegalArgumentException e) {
			// attribute does not exist, null is returned
		}
		return value;
	}

	public static String getAttributeType(Object attribute) {
		Attribute attrib = (Attribute) attribute;
		return attrib.getType().getName();
	}

	/**
	 * Gathers all names of reference roles of a given mdf object
	 *
	 * @param object
	 *            The meta object
	 * @return The names of all roles
	 */
	public static List<String> getAllReferenceRoleNames(MDFObject object) {
		return getAllReferenceRoles(object).stream().map(ModelElement::getName).collect(Collectors.toList());
	}

	/**
	 * Gathers the association ends of all reference roles of a given mdf object
	 *
	 * @param object
	 *            The meta object
	 * @return The association ends of all roles
	 */
	public static List<AssociationEnd> getAllReferenceRoles(MDFObject object) {

		List<AssociationEnd> referenceRoleNames = new LinkedList<>();

		Collection<MofClass> allTypes = getAllTypes(object);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					referenceRoleNames.add(myEnd);
				}
			}
		}

		return referenceRoleNames;
	}

	/**
	 * Compiles a list of all possible names of roles, that represent a simple reference relation
	 * of the given object.
	 *
	 * @param mdfObject
	 *            an MOF/MDF object
	 * @return a list of role-names or an empty list if the given object is {@code null}
	 */
	public static List<String> getAvailableReferenceRoleNames(MDFObject mdfObject) {
		if (mdfObject == null) {
			// A null object yields an immutable empty list instead of an exception.
			return Collections.emptyList();
		}
		return Arrays.stream(mdfObject.mdfGetClass().mdfGetRelationInfos())
				// References are only non-containment relations
				.filter(info -> !info.isToTargetIsComposite() && !info.isToSourceIsComposite()).map(MDFFeatureInfo::getName)
				.collect(Collectors.toList());
	}

	/**
	 * Determines all possible reference roles whose association ends offer this metaObject an extension point
	 *
	 * @param theMofClass
	 *            The metaObject
	 * @return All possible roles (without nice interface classification)
	 */
	public static List<Reference> getAvailableReferenceRoles(MofClass theMofClass) {

		List<Reference> referenceRoles = new LinkedList<>();

		Collection<MofClass> allTypes = getAllTypes(theMofClass);
		for (MofClass mofClass : allTypes) {
			List<?> content = mofClass.getContents();

			for (Object cont : content) {
				if (cont instanceof Reference) {
					AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
					AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);

					// Neither end may express containment. An opposite end with SHARED aggregation
					// also excludes the reference, because only NONE is accepted there.
					if (!myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)
							&& (oppositeEnd.getAggregation().equals(AggregationKindEnum.NONE))) {
						referenceRoles.add((Reference) cont);
					}
				}
			}
		}

		return referenceRoles;
	}

	/**
	 *
	 * @param object
	 *            The element to be checked
	 * @return The types
	 */
	public static List<MofClass> getAllPossibleTypesInModel(MDFObject object) {
		return getAllPossibleTypesInModel(object, false);
	}

	private static List<MofClass> getAllPossibleTypesInModel(MDFObject object, boolean withAbstractTypes) {
		MDFOutermostPackage outermostPackage = object.mdfGetOutermostPackage();

		return getAllPossibleTypesInModel(outermostPackage, withAbstractTypes);
	}

	/**
	 *
	 * @param outermostPackage
	 *            The outermost package to be checked
	 * @return The types
	 */
	public static List<MofClass> getAllPossibleTypesInModel(MDFOutermostPackage outermostPackage, boolean withAbstractTypes) {
		List<MofClass> allPossibleTypes = new LinkedList<>();

		List<RefPackage> packages = new LinkedList<>(outermostPackage.refGetAllPackages());
		// The list is consumed from the front while sub packages are appended at the back, so
		// packages are visited breadth first. The walk starts from the packages nested in
		// outermostPackage, so its own classes are only seen through refGetAllPackages.
		while (!packages.isEmpty()) {

			RefPackage pack = packages.remove(0);

			Collection<RefClass> allClassesOfPackage = pack.refGetAllClasses();
			for (Iterator<RefClass> classI = allClassesOfPackage.iterator(); classI.hasNext();) {
				RefClass refClass = classI.next();
				MofClass mofClass = (MofClass) refClass.refMetaObject();
				if (!withAbstractTypes && mofClass.isAbstract()) {
					continue;
				}
				allPossibleTypes.add(mofClass);
			}

			Collection<RefPackage> subPackages = pack.refGetAllPackages();
			packages.addAll(subPackages);
		}

		return allPossibleTypes;
	}

	/**
	 * @param withAbstractClasses
	 *            if true the abstract classes are included. If false, they are not included.
	 */
	public static Set<Class<? extends MDFObject>> getAllInterfacesInMetaModel(MDFOutermostPackage outermost, boolean withAbstractClasses) {
		Set<Class<? extends MDFObject>> availableMetamodelClasses = new HashSet<>();
		List<RefBaseObject> allUMLClasses = outermost.getBridge().getAllUMLClasses();
		for (RefBaseObject object : allUMLClasses) {
			// Only MDFClass entries contribute. The set keeps each interface once even if several
			// UML classes map to it.
			if (object instanceof MDFClass) {
				MDFClass<?> baseObject = (MDFClass<?>) object;
				MofClass mofClass = (MofClass) baseObject.refMetaObject();
				if (!withAbstractClasses && mofClass.isAbstract()) {
					continue;
				}
				availableMetamodelClasses.add(baseObject.mdfGetInstanceInterfaceClass());
			}
		}

		return availableMetamodelClasses;
	}

	/**
	 * Returns the {@link AssociationEnd} feature of the {@link MDFObject} with the given rolename.
	 */
	public static AssociationEnd getAssociationEnd(MDFObject mdf, final String theRoleName) {
		final Collection<Reference> references = getMetaClassInformation(mdf, Reference.class, theRoleName);

		// More than one reference with the role name is an error. None yields null, and exactly
		// one yields its referenced end.
		if (references.size() > 1)
			throw new IllegalStateException(
					"Multiple associationends found for rolename ('" + theRoleName + "') at getAssociationEnd(...) in ModelElement.java.");
		else if (references.iterator().hasNext()) {
			final Reference ref = references.iterator().next();
			return ref.getReferencedEnd();
		} else
			return null;
	}

	public static boolean isSubtypeOf(final MDFObject object, final MDFObject theMDFToCheckAgainst) {
		return getAllTypes(object).contains(theMDFToCheckAgainst.refMetaObject());
	}

	public static boolean isSubtypeOf(final MofClass object, final MofClass theMDFToCheckAgainst) {
		Collection<MofClass> myTypes = getAllTypes(object);
		return myTypes.contains(theMDFToCheckAgainst);
	}

	/**
	 * Returns true if the provided {@link MofClass} represents a serializable file.
	 *
	 * @param metaClass
	 *            the class to check
	 * @return true if the provided {@link MofClass} represents a serializable file
	 */
	public static boolean isFile(MofClass metaClass) {
		final Set<MofClass> visited = new aquintos.utilities.collections.HashSet();
		return isFile(metaClass, visited);
	}

	/**
	 * Returns true if the provided {@link MofClass} represents a serializable file.
	 *
	 * @param metaClass
	 *            the class to check
	 * @return true if the provided {@link MofClass} represents a serializable file
	 */
	private static boolean isFile(MofClass metaClass, Set<MofClass> visited) {
		if (metaClass instanceof MofFile) {
			return true;
		}
		for (MofClass superType : metaClass.getSupertypes()) {
			// add returns false for a supertype already seen, so a base class shared by two
			// branches of the hierarchy is walked only once. The starting class itself is never
			// put into the set.
			if (visited.add(superType)) {
				if (isFile(superType, visited)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isSubtypeOf(final MDFObject object, final String theSuperType) {

		Collection<MofClass> myTypes = getAllTypes(object);

		for (MofClass mofClass : myTypes) {

			// simple name
			if (mofClass.getName().equals(theSuperType))
				return true;

			// qualified name
			if (getQualifiedName(mofClass, object.mdfGetOutermostPackage()).equals(theSuperType))
				return true;
		}
		return false;
	}

	public static boolean isSubtypeOf(final MofClass object, final String theSuperType) {

		Collection<MofClass> myTypes = getAllTypes(object);

		for (MofClass mofClass : myTypes) {

			// simple name
			if (mofClass.getName().equals(theSuperType))
				return true;
		}
		return false;
	}

	/**
	 * Convenience method returning {@link NameProvider#getNameProvider(IM2MModelElement)#getName(IM2MModelElement)} or by
	 * default {@link IMDFModelBridge#getNameOfElement(MDFObject)#getName(IM2MModelElement)} for a given
	 * {@link IM2MModelElement}.
	 *
	 * @param object
	 *            Element, the caller wants to know the name of.
	 * @return The element name or "eObject"
	 */
	public static String getElementName(final IM2MModelElement object) {
		final IMDFNameProvider nameProvider = NameProvider.getNameProvider(object);
		// The provider wins over the bridge. Non-MDF elements without a provider get the fixed
		// name "eObject".
		if (nameProvider != null) {
			return nameProvider.getName(object);
		} else if (object instanceof MDFObject) {
			IMDFModelBridge<?, ?, ?> bridge = ((MDFObject) object).mdfGetOutermostPackage().getBridge();

			// the wildcard-typed bridge cannot take the element directly
			@SuppressWarnings("unchecked")
			final IMDFModelBridge<MDFObject, Object, ?> typedBridge = (IMDFModelBridge<MDFObject, Object, ?>) bridge;

			return typedBridge.getNameOfElement((MDFObject) object);
		}

		return "eObject";
	}

	public static void setElementName(final MDFObject theObject, final String theNewName) {
		final IMDFNameProvider nameProvider = NameProvider.getNameProvider(theObject);
		setElementName(theObject, theNewName, nameProvider);
	}

	/**
	 * Convenience method setting the name via the given {@link IMDFNameProvider} or by default via
	 * {@link IMDFModelBridge#setNameOfElement(IM2MModelElement, String)} for a given {@link MDFObject}.
	 */
	public static void setElementName(final MDFObject theObject, final String theNewName, final IMDFNameProvider nameProvider) {

		if (nameProvider != null) {
			final String newName = nameProvider.setName(theObject, theNewName);
			// A non-null result from the provider means it handled the rename. A null result falls
			// through to the bridge, which then sets the name again.
			if (newName != null) {
				return;
			}
		}

		IMDFModelBridge<?, ?, ?> bridge = theObject.mdfGetOutermostPackage().getBridge();
		// the wildcard-typed bridge cannot take the element directly
		@SuppressWarnings("unchecked")
		final IMDFModelBridge<MDFObject, Object, ?> typedBridge = (IMDFModelBridge<MDFObject, Object, ?>) bridge;
		typedBridge.setNameOfElement(theObject, theNewName);

	}

	public static final String shortenName(String name) {
		// "a.b.C" gives "C", "C" stays "C", and "a.b." gives an empty string. A null name throws
		// NullPointerException.
		int lastDotPos = name.lastIndexOf('.');
		if (lastDotPos > -1) {
			return name.substring(lastDotPos + 1);
		} else {
			return name;
		}
	}

	public static MofClass getMetaObject(String className, IMDFModelBridge<?, ?, ?> modelBridge) {
		return getMetaObject(className, modelBridge, null);
	}

	public static MofClass getMetaObject(String className, IMDFModelBridge<?, ?, ?> modelBridge, String nsURI) {

		final String correctClassTypeName = getCorrectClassTypeName(modelBridge.getGenericExtend(), className, nsURI);
		final Class<? extends RefObject> classForName = modelBridge.getClassFromLocalName(correctClassTypeName);

		// Both failure paths log and return null, so callers must check the result.
		if (classForName == null) {
			Log.errorMessage("Class not found for " + className);
			return null;
		}

		try {
			final Class<? extends RefClass> classClassFromInterface = modelBridge.getClassClassFromInterface(classForName);
			return (MofClass) modelBridge.getGenericExtend().getMetaObject(classClassFromInterface).refMetaObject();
		} catch (ClassNotFoundException e) {
			Log.logException("", e);
		}
		return null;
	}

	public static MofClass getMetaObject(Class<? extends MDFObject> interfaceType, MDFOutermostPackage outermost) {
		return (MofClass) getMDFClass(outermost, interfaceType).refMetaObject();
	}

	public static final MDFObject findNearestCommonParent(MDFObject thisObject, MDFObject otherObject) {

		MDFObject commonParent = null;

		final Set<MDFObject> thisParents = new HashSet<>();

		MDFObject parentObject = thisObject;
		// The set holds thisObject itself and every composite above it. Walking otherObject's
		// chain afterwards, the first hit is the nearest shared container, e.g. chains A<-B<-C and
		// A<-B<-D give B. If otherObject lies on thisObject's chain, otherObject itself is
		// returned.
		while (parentObject != null) {
			thisParents.add(parentObject);
			parentObject = parentObject.refImmediateComposite();
		}

		parentObject = otherObject;
		while (parentObject != null) {

			if (thisParents.contains(parentObject)) {
				commonParent = parentObject;
				break;
			}
			parentObject = parentObject.refImmediateComposite();
		}
		return commonParent;
	}

	/**
	 * Does a collection of {@link Tag} contain a tag resolving to the given {@link MDFTag}?
	 */
	public static boolean hasTag(Collection<?> tagList, MDFTag mdfTag) {
		for (Object o : tagList) {
			final Tag tag = (Tag) o;
			// Every element must be a Tag or a ClassCastException follows. An empty list gives
			// false.
			if (mdfTag.getTagName().equals(tag.getTagId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create the corresponding {@link MDFTag}s for all {@link ModelElement}s' {@link Tag}s
	 *
	 * @param modelElement
	 *            The {@link ModelElement}
	 * @return The {@link Set} of {@link MDFTag}s
	 */
	public static Set<MDFTag> getMDFTags(ModelElement modelElement) {
		final Set<MDFTag> mdfTags = new HashSet<>();
		final List<?> tagList = modelElement.getTag();

		for (Object object : tagList) {
			final Tag tag = (Tag) object;
			final String tagId = tag.getTagId();
			// Each tag id is compared against every MDFTag value. Ids matching none are dropped,
			// and the set keeps each MDFTag once.
			for (MDFTag mdfTag : MDFTag.values())
				if (mdfTag.getTagName().equals(tagId))
					mdfTags.add(mdfTag);
		}
		return mdfTags;
	}

	/**
	 * Adds all recursively contained sub objects of the given object to the given collection.
	 *
	 * @param refObj
	 *            : The RefObject for which all recursively contained sub objects have to be found
	 * @param toSaveTo
	 *            The collection the children are added to
	 */
	@Deprecated
	public static <T_ElementType extends RefObject> void getAllChildrenRecursive(RefObject refObj, Collection<T_ElementType> toSaveTo) {
		// A null target collection or a removed object leaves the collection untouched. skip(1)
		// drops the root itself, so only descendants are added.
		if (toSaveTo == null || refObj.refIsRemoved()) {
			// do nothing - the list will not be filled.
		} else {
			((MDFObject) refObj).subtree().skip(1).forEach(child -> {
				// Unchecked cast: elements of another type only fail when read from the collection
				// as T_ElementType.
				toSaveTo.add((T_ElementType) child);
			});
		}
	}

	/**
	 * Calls {@link #getAllChildrenRecursive(RefObject, Collection)} with a {@link HashSet} and returns that.
	 *
	 * @param refObj
	 *            : The RefObject for which all recursively contained sub objects have to be found
	 * @return The collection of all children
	 */
	@Deprecated
	public static <T_ElementType extends RefObject> Set<T_ElementType> getAllChildrenRecursive(RefObject refObj) {
		// The HashSet drops duplicates, and the traversal order of the subtree is lost.
		final Set<T_ElementType> children = new HashSet<>();
		getAllChildrenRecursive(refObj, children);
		return children;
	}

	/**
	 * Adds all recursively contained sub objects of the given object that are instances of the given class to the
	 * given collection.
	 *
	 * @param source
	 *            : The MDFObject for which all recursively contained sub objects have to be found
	 * @param toSaveTo
	 *            The collection the children are added to
	 * @param classConstrain
	 *            The class the children must be instances of
	 */
	@Deprecated
	public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(MDFObject source, Collection<T_ElementType> toSaveTo, Class<T_ElementType> classConstrain) {
		// A null class constraint or removed source leaves the collection unchanged.
		if (toSaveTo == null || classConstrain == null || source.mdfIsRemoved()) {
			// do nothing - the list will not be filled.
		} else {
			// isInstance filters before the cast, so descendants of other types are skipped rather
			// than raising ClassCastException.
			source.subtree().skip(1).filter(classConstrain::isInstance).map(classConstrain::cast).forEach(toSaveTo::add);
		}
	}
}
