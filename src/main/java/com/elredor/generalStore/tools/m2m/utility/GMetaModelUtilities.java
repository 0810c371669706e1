package com.elredor.generalStore.tools.m2m.utility;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

/**
 * Singleton that caches, per meta model definition and version, a map from nsUri to class name to
 * MofClass. Cached entries are only dropped by clear().
 */
public class GMetaModelUtilities
{
	/**
	 * Singelton
	 */
	private static GMetaModelUtilities singelton = null;

	/**
	 * Cache of the meta model classes, keyed by meta model definition and version, then by nsUri and class name.
	 */
	private Map<String, Map<String, Map<String, MofClass>>> _metaModelName2AllClasses = new HashMap<>();

	/**
	 * Default constructor.
	 */
	private GMetaModelUtilities()
	{
	}

	/**
	 * Returns the singelton instance.
	 * 
	 * @return the singelton instance
	 */
	public static GMetaModelUtilities getGM2MMetaModelUtilities()
	{
		if(singelton == null)
		{
			singelton = new GMetaModelUtilities();
		}
		return singelton;
	}

	/**
	 * Drops every cached meta model map, so the next lookup rebuilds it from its bridge.
	 */
	public void clear()
	{
		_metaModelName2AllClasses.clear();
	}

	/**
	 * Returns null if the bridge or classifier is null, or if the nsUri or name is unknown. A null
	 * nsUri is a valid key; it is the key used when the meta model has no namespace support.
	 */
	public MofClass getMofClass(String theNsUri, String theClassifier, IModelBridge<?, ?, ?, ?> theBridge)
	{
		if(theBridge != null && theClassifier != null)
		{
			Map<String, Map<String, MofClass>> nsUri2name2mofClass = getAllMetaClasses(theBridge);
			Map<String, MofClass> name2mofClass = nsUri2name2mofClass.get(theNsUri);
			if(name2mofClass != null) {
				return name2mofClass.get(theClassifier);
			}
		}

		return null;
	}

	public Map<String, Map<String, MofClass>> getAllMetaClasses(IModelBridge<?, ?, ?, ?> theBridge)
	{
		// Cache key, e.g. definition "Foo" and version "1.0" give "Foo_1.0". A null definition
		// becomes "null" through String.valueOf.
		String id = new StringBuilder(String.valueOf(theBridge.getMetaModelDefinition())).append("_")
				.append(theBridge.getMetamodelIdentifier().getVersion()).toString();
		Map<String, Map<String, MofClass>> allMetaModelMofClasses = _metaModelName2AllClasses.get(id);

		if(allMetaModelMofClasses == null)
		{
			// Built once per key; later changes to the bridge's classes are not seen until
			// clear().
			allMetaModelMofClasses = createHashMapMetaModelClasses(theBridge);
			_metaModelName2AllClasses.put(id, allMetaModelMofClasses);
		}
		return allMetaModelMofClasses;
	}

	/**
	 * This method will collect all super clases of the given <code>theClassifier</code> and return it in the result
	 * list.
	 *
	 * @param nsUri
	 *
	 * @param theClassifier
	 * @param theBridge
	 *
	 * @return a list of all super classes
	 */
	public Collection<MofClass> getAllSuperMofClasses(String nsUri, String theClassifier, IModelBridge<?, ?, ?, ?> theBridge)
	{
		Set<MofClass> mofClasses = new HashSet<>();

		if(theBridge != null && theClassifier != null)
		{
			MofClass mofClass = getMofClass(nsUri, theClassifier, theBridge);

			if(mofClass != null)
			{

				Stack<MofClass> stack = new Stack<>();
				stack.add(mofClass);

				while(!stack.isEmpty())
				{

					MofClass currentMofClass = stack.pop();
					// The start class itself is part of the result. The set removes classes
					// reached through more than one path.
					mofClasses.add(currentMofClass);
					stack.addAll(currentMofClass.getSupertypes());
				}
				return mofClasses;
			}
		}

		return mofClasses;
	}

	/**
	 * Returns all attribute names for an Object of the given classifier <br>
	 * <br>
	 *
	 * @param nsUri
	 * @param classifier
	 * @param outermost
	 *
	 * @return all attribute names of the classifier
	 */
	public static Collection<String> getAttributeNames(String nsUri, String classifier, MDFOutermostPackage outermost)
	{
		if(nsUri != null && classifier != null && outermost != null)
		{
			// An unknown classifier yields an empty list rather than null.
			Class<? extends MDFClass<?>> classClass = outermost.getXMIReader().getClassClass(nsUri, classifier);
			if(classClass == null)
			{
				return Collections.emptyList();
			}
			MDFClass<?> mdfClass = outermost.getMetaObjectProxy(classClass);

			return getAttributeNames((MDFClass<? extends MDFObject>) mdfClass);
		}
		return Collections.emptyList();
	}

	/**
	 * Returns all attribute names for an Object of the given objectClass <br>
	 * <br>
	 *
	 * @param mdfClass
	 *
	 * @return all attribute names of the class
	 */
	public static Collection<String> getAttributeNames(MDFClass<? extends MDFObject> mdfClass)
	{
		if(mdfClass == null)
		{
			return Collections.emptyList();
		}

		MDFAttributeInfo[] attributeInfos = mdfClass.mdfGetAttributeInfos();
		Collection<String> result = new HashSet<>();

		// These two names are always present, even when the class has no attribute infos. The set
		// removes an attribute with the same name.
		result.add("XMIID");
		result.add("UUID");
		if(attributeInfos != null)
		{
			result.addAll(Arrays.stream(attributeInfos).map(MDFFeatureInfo::getName).collect(Collectors.toList()));
		}
		return result;

	}

	/**
	 * Method to return All role names for the given Classifier
	 *
	 * @param nsUri
	 *
	 * @param theClassifier
	 * @param targetMetaModel
	 * @param theExcludedRoleNames
	 * @param theFullQualifiedName
	 *
	 * @return
	 */
	public Set<String> getRoleNamesForClassifierName(String nsUri, String theClassifier, IModelBridge<?, ?, ?, ?> targetMetaModel,
			Collection<String> theExcludedRoleNames, boolean theFullQualifiedName)
	{

		// A fresh visited set per call, so each public lookup walks the whole hierarchy.
		return getRoleNamesForClassifierNameInternal(nsUri, theClassifier, targetMetaModel, theExcludedRoleNames, theFullQualifiedName, new HashSet<>());
	}

	private Set<String> getRoleNamesForClassifierNameInternal(String nsUri, String theClassifier, IModelBridge<?, ?, ?, ?> targetMetaModel,
			Collection<String> theExcludedRoleNames, boolean theFullQualifiedName, Set<MofClass> visited)
	{

		Map<String, Map<String, MofClass>> nsUri2name2mofClass = getAllMetaClasses(targetMetaModel);

		IOutermostPackage<?> genericExtend = targetMetaModel.getGenericExtend();
		// Defaults to true for extents that are not MDFOutermostPackage.
		// getReferenceForRoleNameAndClassifier defaults to false in that case.
		boolean hasNSSupport = true;

		if (genericExtend instanceof MDFOutermostPackage) {

			hasNSSupport = ((MDFOutermostPackage) genericExtend).hasNamespaceSupport();
		}

		// Insertion order keeps the classifier's own role names ahead of those inherited from
		// supertypes.
		Set<String> resultSet = new LinkedHashSet<>();

		Map<String, MofClass> name2mofClass = getNameToMofClass(nsUri, theClassifier, nsUri2name2mofClass, hasNSSupport);

		if(name2mofClass != null)
		{

			MofClass mofClass = name2mofClass.get(theClassifier);

			if(mofClass != null)
			{

				getRoleNamesForMofMetaClass(mofClass, resultSet, theExcludedRoleNames, theFullQualifiedName);

				List<MofClass> genList = mofClass.getSupertypes();

				for (MofClass generalizableElement : genList) {

					// don't add Supertypes of Supertypes that are already added.
					if (!visited.add(generalizableElement)) {

						continue;
					}

					// A null nsUri makes getNameToMofClass search every namespace for the
					// supertype name.
					String nsURI = null;

					if (hasNSSupport) {

						nsURI = MDFObjectUtil.getNsURI(generalizableElement);
					}

					resultSet.addAll(getRoleNamesForClassifierNameInternal(nsURI, generalizableElement.getName(), targetMetaModel, theExcludedRoleNames, theFullQualifiedName, visited));
				}

			}

		}

		return resultSet;
	}

	private Map<String, MofClass> getNameToMofClass(String nsUri, String theClassifier, Map<String, Map<String, MofClass>> nsUri2name2mofClass, boolean hasNSSupport) {

		Map<String, MofClass> name2mofClass = nsUri2name2mofClass.get(nsUri);

		// If no Mofclasses has been resolved with the given nsUri, but namespace is enabled, search through all entries
		// to find the Mofclass.
		if(name2mofClass == null && nsUri == null && hasNSSupport)
		{
			Set<java.util.Map.Entry<String, Map<String, MofClass>>> entrySet = nsUri2name2mofClass.entrySet();

			for(java.util.Map.Entry<String, Map<String, MofClass>> entry : entrySet)
			{
				Map<String, MofClass> tempName2mofClass = entry.getValue();

				MofClass mofClass = tempName2mofClass.get(theClassifier);

				if(mofClass != null)
				{
					name2mofClass = tempName2mofClass;
					break;
				}
			}

		}
		return name2mofClass;
	}



	/**
	 * Method to return the reference for the given role name of the given Classifier or one of its super classes
	 *
	 * @param nsUri
	 * @param theClassifier
	 * @param theRoleName
	 * @param theBridge
	 *
	 * @return
	 */
	public Reference getReferenceForRoleNameAndClassifier(String nsUri, String theClassifier, String theRoleName, IModelBridge<?, ?, ?, ?> theBridge)
	{
		boolean hasNSSupport = false;
		IOutermostPackage<?> genericExtend = theBridge.getGenericExtend();
		if (genericExtend instanceof MDFOutermostPackage) {

			hasNSSupport = ((MDFOutermostPackage) genericExtend).hasNamespaceSupport();
		}

		Map<String, Map<String, MofClass>> nsUri2name2mofClass = getAllMetaClasses(theBridge);

		if(nsUri2name2mofClass != null)
		{

			// Without namespace support all classes sit under the null key, so the given nsUri is
			// ignored. Unlike the role-name lookup, there is no search across namespaces here.
			Map<String, MofClass> name2mofClass = nsUri2name2mofClass.get(hasNSSupport? nsUri : null);

			if(name2mofClass != null)
			{
				MofClass mofClass = name2mofClass.get(theClassifier);

				if(mofClass != null)
				{
					// A role defined on the class itself takes precedence over any supertype.
					// Supertypes are searched depth-first in their declared order, and the first
					// match wins.
					Reference ref = getReferenceForMofMetaClass(mofClass, theRoleName);

					if(ref != null)
					{
						return ref;
					}
					List<MofClass> genList = mofClass.getSupertypes();

					for (MofClass generalizableElement : genList) {

						String nsURI = null;

						if (hasNSSupport) {

							nsURI = MDFObjectUtil.getNsURI(generalizableElement);
						}

						ref = getReferenceForRoleNameAndClassifier(nsURI, generalizableElement.getName(), theRoleName, theBridge);

						if (ref != null) {

							return ref;
						}
					}

				}

			}

		}
		return null;
	}

	/**
	 * Method to return All role names for the given Classifier
	 *
	 * @param nsUri
	 *
	 * @param theClassifier
	 * @param theBridge
	 *
	 * @return
	 */
	public Set<String> getRoleNamesForClassifierName(String nsUri, String theClassifier, IModelBridge<?, ?, ?, ?> theBridge)
	{
		return getRoleNamesForClassifierName(nsUri, theClassifier, theBridge, new ArrayList<>(), false);

	}

	/**
	 * Adds the role names of the given class that are not yet contained and not excluded to the return list
	 *
	 * @param theMofInterfaceClass
	 * @param theReturnList
	 * @param theExcludedRoleNames
	 * @param theFulleQuilifiedPath
	 */
	private static void getRoleNamesForMofMetaClass(MofClass theMofInterfaceClass, Collection<String> theReturnList,
			Collection<String> theExcludedRoleNames, boolean theFulleQuilifiedPath)
	{
		for (Object element : theMofInterfaceClass.getContents())
		{
			if(element instanceof Reference)
			{
				Reference ref = (Reference) element;

				// The excluded names are compared with the plain role name, even when qualified
				// names are produced.
				if((!theReturnList.contains(ref.getName())) && (!theExcludedRoleNames.contains(ref.getName())))
				{
					if(theFulleQuilifiedPath)
					{
						// E.g. class "Port" with role "owner" gives "Port.owner".
						theReturnList.add(new StringBuilder(String.valueOf(theMofInterfaceClass.getName())).append(".").append(ref.getName()).toString());
					}
					else
					{
						theReturnList.add(ref.getName());
					}
				}
			}
		}
	}

	/**
	 * Method to return the reference with the given role name of the given class
	 *
	 * @param theMofInterfacceClass
	 * @param theRoleName
	 *
	 * @return
	 */
	private static Reference getReferenceForMofMetaClass(MofClass theMofInterfacceClass, String theRoleName)
	{
		for (Object element : theMofInterfacceClass.getContents())
		{
			if(element instanceof Reference)
			{
				Reference ref = (Reference) element;

				// theRoleName must not be null, or this throws NullPointerException.
				if(theRoleName.equals(ref.getName()))
				{
					return ref;
				}
			}
		}

		return null;
	}

	/**
	 * Method to create the map from nsUri to class name to MofClass
	 *
	 * @param theBridge
	 *
	 * @return
	 */
	private Map<String, Map<String, MofClass>> createHashMapMetaModelClasses(IModelBridge<?, ?, ?, ?> theBridge)
	{
		HashMap<String, Map<String, MofClass>> nsUri2name2MofClass = new HashMap<>();

		// Other bridge types give an empty map. It is cached like any other, so lookups on it
		// return null.
		if(theBridge instanceof IMDFModelBridge)
		{
			Collection<MofClass> allMofClasses = ((IMDFModelBridge) theBridge).getAllMofClasses();

			for (MofClass mofInterfaceClass : allMofClasses)
			{
				if(mofInterfaceClass != null)
				{
					String nsURI = getNsUri(mofInterfaceClass, theBridge);

					Map<String, MofClass> name2MofClass = nsUri2name2MofClass.get(nsURI);

					if(name2MofClass == null)
					{
						name2MofClass = new HashMap<>();
						nsUri2name2MofClass.put(nsURI, name2MofClass);
					}
					// A second class with the same name in the same nsUri replaces the first.
					name2MofClass.put(mofInterfaceClass.getName(), mofInterfaceClass);
				}
			}

			return nsUri2name2MofClass;
		}

		return nsUri2name2MofClass;
	}

	/**
	 * Returns the nsUri of the class, or null if the meta model has no namespace support
	 *
	 * @param mofInterfaceClass
	 * @param theBridge
	 * @return
	 */
	private String getNsUri(MofClass mofInterfaceClass, IModelBridge<?, ?, ?, ?> theBridge) {

		IOutermostPackage<?> outermostPackage = theBridge.getGenericExtend();

		// Assumes the extent is an MDFOutermostPackage; any other type throws ClassCastException.
		if (((MDFOutermostPackage) outermostPackage).hasNamespaceSupport()) {

			return MDFObjectUtil.getNsURI(mofInterfaceClass);
		}
		return null;
	}
}
