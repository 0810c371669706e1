package com.elredor.generalStore.utilities.mofmodel;

import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFMetaModelInfo;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;
import aquintos.utilities.Pair;
import com.elredor.generalStore.model.IModelBridge;
import com.vector.annotations.obfuscation.Keep;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Feature;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MofModelPackage;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Utility methods for reading, collecting and caching MOF classes, features and relations of MDF objects.
 */
@Keep
public class MDFObjectUtil {

	public static final String DEFAULT_BRANCH_NAME = "-";
	public static final String DEFAULT_BRANCH_REVISION = "0";
	private static final String VALID_REVISION_FOR_BRANCH_RENAMING = "0";
	private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
	private static final IAttributeSetter DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER = DefaultAttributeSetter::setAttribute;
	private static final IRelationSetter DEFAULT_RIGTHS_CHECKING_RELATION_SETTER = DefaultRelationSetter::setRelation;

	// old date format (without seconds and milliseconds)
	private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm"));
	/**
	 * Old format without any time of day.
	 */
	private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE2 = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy"));

	public static final String CALENDAR_CACHE = "calendarCache";

	// new date format (incl. seconds and milliseconds)
	private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER = ThreadLocal.withInitial(() -> {
		// SimpleDateFormat is not thread-safe, so each thread gets its own instance. The new
		// format is written in UTC with the offset appended, while the two old formats use the JVM
		// default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss,S Z");
		simpleDateFormat.setTimeZone(MDFObjectUtil.TIMEZONE_UTC);
		return simpleDateFormat;
	});

	// short-lived member cache
	private static Pair<MofClass, Set<MofClass>>[] _superTypeCollectionCache = new Pair[4];

	/**
	 * @param object
	 * @return der Typname des Objektes, wenn es ein {@link RefObject} ist, sonst null
	 */
	public static String getClassifiersName(IM2MModelElement object) {
		// Objects that are not RefObjects have no type name here, and callers get null.
		if (object instanceof RefObject) {
			return ((RefObject) object).refGetType();
		}
		return null;
	}

	/**
	 * @param theMDFObject
	 * @return Alle Attribute dieses Metamodellobjektes (Attribute von Superklassen ebenfalls)
	 * @deprecated Use {@link #getAllAttributes(MofClass)} instead
	 */
	@Deprecated
	public static Set<Attribute> getAllAttributes(MDFObject theMDFObject) {
		// Attributes are collected as objects, so same-named attributes from different classes
		// stay separate entries.
		Collection<MofClass> mofClassAndSuperClasses = getAllTypes(theMDFObject);

		Set<Attribute> allAttributes = new HashSet<Attribute>();
		for (MofClass aMofClass : mofClassAndSuperClasses) {
			List contents = aMofClass.getContents();
			for (Object content : contents) {
				if (content instanceof Attribute) {
					allAttributes.add((Attribute) content);
				}
			}
		}
		return allAttributes;
	}

	/**
	 * @param theMDFObject
	 * @return Alle Features dieses Metamodellobjektes (Features von Superklassen ebenfalls)
	 */
	@Deprecated
	public static Set<StructuralFeature> getAllFeatures(MDFObject theMDFObject) {
		Collection<MofClass> mofClassAndSuperClasses = getAllTypes(theMDFObject);

		Set<StructuralFeature> allFeatures = new HashSet<StructuralFeature>();
		for (MofClass aMofClass : mofClassAndSuperClasses) {
			List contents = aMofClass.getContents();
			for (Object content : contents) {
				if (content instanceof StructuralFeature) {
					allFeatures.add((StructuralFeature) content);
				}
			}
		}
		return allFeatures;
	}

	public static List<Attribute> getAttributesOfThisClass(MofClass theMofClass) {
		List<Attribute> result = new ArrayList<>();
		// A null class gives an empty, modifiable list. Only attributes declared directly on the
		// class are collected, not inherited ones.
		if (theMofClass == null) {
			return result;
		}

		List contents = theMofClass.getContents();
		for (Object content : contents) {
			if (content instanceof Attribute) {
				result.add((Attribute) content);
			}
		}
		return result;
	}

	public static List<Reference> getReferencesOfThisClass(MofClass theMofClass) {
		List<Reference> result = new ArrayList<>();
		// Same contract as getAttributesOfThisClass: an empty list for null, and declared
		// references only.
		if (theMofClass != null) {
			List contents = theMofClass.getContents();
			for (Object content : contents) {
				if (content instanceof Reference) {
					result.add((Reference) content);
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Liefert alle Objekte, die über eine Beziehung mit dem TypeOf-Praefix mit dem übergebenen Objekt in Beziehung stehen. Beispiel:
	 * Subsystem.TypeOfContains.System wird bei Übergabe eines System-Objektes alle Subsystem-Objekte liefern.
	 * 
	 * @param mdfObject
	 * @return Objekte die über "TypeOf"-Relationen mit dem übergebenen Objekt in Verbindung stehen
	 */
	public static final Set<MDFObject> getTypeObjects(MDFObject mdfObject) {
		Set<MDFObject> typeObjects = new HashSet<MDFObject>();
		Set<String> oppositeTypeOfs = mdfObject.mdfGetTypeOfRelationNames();

		for (String oppositeTypeOf : oppositeTypeOfs) {
			typeObjects.addAll(getRelationTargets(mdfObject, oppositeTypeOf));
		}

		return typeObjects;
	}

	/**
	 * Liefert alle Objekte, die über <code>mdfGetInstancesOfTypeObjects</code>-Beziehung mit dem übergebenen Objekt in Beziehung stehen.
	 * 
	 * @param mdfObject
	 * @return Objekte die über <code>mdfGetInstancesOfTypeObjects</code>-Beziehung mit dem übergebenen Objekt in Verbindung stehen
	 */
	public static final Set<MDFObject> getInstancesOfTypeObjects(MDFObject mdfObject) {
		// Objekte des MOF-Modellpakets liefern keine Instanzen
		MDFOutermostPackage mdfGetOutermostPackage = mdfObject.mdfGetOutermostPackage();
		if (mdfGetOutermostPackage instanceof MofModelPackage) {
			return Collections.<MDFObject> emptySet();
		}

		return collectInstancesOfTypeObjects(mdfObject);
	}

	/**
	 * Equivalent zu {@link #getInstancesOfTypeObjects(MDFObject)}, es werden zusätzlich core- und boundary-roots von ruAggregationen
	 * mit aufgenommen.
	 * 
	 * @param mdfObject
	 * @return
	 */
	public static final Set<MDFObject> getInstancesOfRUAggregationAndTypeObjects(MDFObject mdfObject) {
		// Follows the same rule as getInstancesOfTypeObjects: objects in the MOF model package
		// yield an empty, immutable set.
		MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
		if (outermostPackage instanceof MofModelPackage) {
			return Collections.emptySet();
		}

		// Instances, core roots and boundary roots are merged into one set, so an object found in
		// several of them appears once.
		Set<MDFObject> result = new HashSet<>();
		result.addAll(collectInstancesOfTypeObjects(mdfObject));
		result.addAll(mdfObject.mdfGetCoreOfReuseUnits());
		result.addAll(mdfObject.mdfGetBoundaryOfReuseUnits());
		return result;
	}

	private static Set<MDFObject> collectInstancesOfTypeObjects(MDFObject mdfObject) {
		Set<MDFObject> result = new HashSet<>();
		Iterator<MDFReference> mdfCreateReferenceIterator = mdfObject
				.mdfCreateReferenceIterator(
						MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET, false);
		while (mdfCreateReferenceIterator.hasNext()) {
			MDFReference reference = mdfCreateReferenceIterator.next();
			for (MDFObject target : reference) {
				// Never add removed objects
				if (!target.mdfIsRemoved()) {
					result.add(target);
				}
			}
		}
		return result;
	}

	/**
	 * Liefert die aktuellen Objekte, auf die mit der Beziehung info von mdfObject aus zugewiesen sind.
	 * 
	 * @param mdfObject
	 * @param info
	 * @return
	 */
	public static Collection<MDFObject> getRelationTargets(MDFObject mdfObject, MDFRelationInfo info) {
		return getRelationTargets(mdfObject, info.getName());
	}

	/**
	 * Liefert die aktuellen Objekte, auf die mit der Beziehung relationName von mdfObject aus zugewiesen sind.
	 * 
	 * @param mdfObject
	 * @param relationName
	 * @return
	 */
	public static Collection<MDFObject> getRelationTargets(MDFObject mdfObject, String relationName) {
		Object mdfGetValue = mdfObject.mdfGetValue(relationName);
		// A single-valued relation yields a one-element immutable list. A multi-valued one yields
		// a read-only HashSet copy without duplicates or non-MDFObject elements. Any other value,
		// including null, gives an empty list.
		if (mdfGetValue instanceof MDFObject) {
			return Collections.singletonList((MDFObject) mdfGetValue);
		}
		if (mdfGetValue instanceof Collection<?>) {
			Collection<MDFObject> retVal = new HashSet<>();
			for (Object value : (Collection<?>) mdfGetValue) {
				if (value instanceof MDFObject) {
					retVal.add((MDFObject) value);
				}
			}
			return Collections.unmodifiableCollection(retVal);
		}
		return Collections.<MDFObject> emptyList();
	}

	/**
	 * liefert alle Ziel-Objekte von allen Beziehungen von mdfObject
	 * 
	 * @param mdfObject
	 * @return Alle referenzierten Modellelemente
	 */
	public static Collection<MDFObject> getRelationTargets(MDFObject mdfObject) {
		Collection<MDFObject> relationTargets = new HashSet<>();
		List<String> allReferenceRoleNames = getAllReferenceRoleNames(mdfObject);
		for (String roleName : allReferenceRoleNames) {
			Collection<MDFObject> singleRoleNameRelationTargets = MDFObjectUtil.getRelationTargets(mdfObject, roleName);
			relationTargets.addAll(singleRoleNameRelationTargets);
		}
		return Collections.unmodifiableCollection(relationTargets);
	}

	/**
	 * Ermittelt alle Beziehungen mit instanceOf/TypeOf-Verknüpfungen, die Objekte des übergebenen Objektes referenzieren, bei denen sich
	 * die Quelle und das ermittelte Ziel nicht im gleichen Kontext befinden.
	 * 
	 * @param mdfObject
	 * @param newContext
	 *            -> Objekte befinden sich in diesem Kontext
	 * @return Map aus RoleName, Menge der Modellelemente mit instanceOf/TypeOf Verknüpfungen mit Elementen des übergebenen Objektes, die
	 *         sich nicht im gleichen Kontext befinden
	 */
	public static final Map<String, Set<MDFObject>> getRoleNamesWithInstancesOfTypeObjects(MDFObject mdfObject, MDFObject newContext) {
		// Objekte des MOF-Modellpakets liefern keine Instanzen
		MDFOutermostPackage mdfGetOutermostPackage = mdfObject.mdfGetOutermostPackage();
		if (mdfGetOutermostPackage instanceof MofModelPackage) {
			return Collections.<String, Set<MDFObject>> emptyMap();
		}

		Map<String, Set<MDFObject>> result = new HashMap<>();
		Iterator<MDFReference> instanceIterator = mdfObject.mdfCreateReferenceIterator(MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET);
		while (instanceIterator.hasNext()) {
			MDFReference mdfReference = instanceIterator.next();
			Set<MDFObject> instances = new HashSet<>();
			boolean addedToMap = false;
			for (MDFObject instance : mdfReference) {
				// An instance qualifies only if its container type differs from that of newContext
				// and isInSameContext also places it elsewhere.
				if (instance.mdfGetMDFContainer().mdfGetContainerType() != newContext.mdfGetMDFContainer().mdfGetContainerType() &&
						!MDFObjectUtil.isInSameContext(instance, newContext)) {
					// The set is put into the map on the first qualifying instance and filled
					// afterwards through the same reference. Role names with no qualifying
					// instance therefore never map to an empty set. A later reference with the
					// same role name replaces the earlier entry.
					if (!addedToMap) {
						result.put(mdfReference.getRoleName(), instances);
						addedToMap = true;
					}
					instances.add(instance);
				}
			}
		}
		return result;
	}

	public static final Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(final MDFObject mdfObject) {
		IMDFModelBridge<?, ?, ?> bridge = mdfObject.mdfGetOutermostPackage().getBridge();

		// Without a bridge there is no metamodel-dependent storage, so the ends are computed
		// directly on each call.
		if (bridge == null) {
			return getAssociationEnds((MofClass) mdfObject.refMetaObject());
		}

		IMDFMetaModelInfo metamodelDependantStorage = bridge.getMetamodelDependantStorage();
		Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = metamodelDependantStorage
				.getAssociationEnds((MofClass) mdfObject.refMetaObject());

		// A null answer from the storage leads to direct computation, and this method does not
		// store that result.
		if (associationEnds != null) {
			return associationEnds;
		}

		return getAssociationEnds((MofClass) mdfObject.refMetaObject());
	}

	/**
	 * This version of {@link #getAssociationEnds(MDFObject)} does not use the meta model dependent storage for results. Useful when only
	 * a MofClass is given and no association end cache is needed. To read the association end meta information for a model object, use
	 * {@link #getAssociationEnds(MDFObject)}.<br>
	 * This method does not require the {@link IMDFModelBridge}, {@link RefObject}, ... for resolving the object's meta model type.
	 * 
	 * @param mofClass
	 *            the meta model type to get the association ends for
	 * @return {@link Pair}s with a valid association end in value1 and the other involved association end in value2.
	 */
	public static Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass) {
		// LinkedHashSet keeps discovery order, so ends of the class itself come first and
		// supertype ends follow breadth-first. visitedClasses keeps a supertype reached by several
		// paths from being scanned twice.
		Collection<Pair<AssociationEnd, AssociationEnd>> result = new LinkedHashSet<>();
		Set<MofClass> visitedClasses = new HashSet<MofClass>();
		LinkedList<MofClass> classesToVisit = new LinkedList<MofClass>();
		classesToVisit.add(mofClass);
		while (!classesToVisit.isEmpty()) {
			MofClass currentMofClass = classesToVisit.removeFirst();
			if (visitedClasses.add(currentMofClass)) {
				for (Object typedElement : currentMofClass.getTypedElements()) {
					if (typedElement instanceof AssociationEnd) {
						AssociationEnd thisEnd = (AssociationEnd) typedElement;
						Association association = (Association) thisEnd.getContainer();
						// Only the first other end is paired, which fits binary associations. An
						// end whose association has no other end yields no pair.
						for (Object associationEnd : association.getContents()) {
							if (associationEnd instanceof AssociationEnd && associationEnd != thisEnd) {
								result.add(new Pair<>(thisEnd, (AssociationEnd) associationEnd));
								break;
							}
						}
					}
				}
				classesToVisit.addAll(currentMofClass.getSupertypes());
			}
		}
		return result;
	}

	/**
	 * liefert die Attribute (inkl. der von den Superklassen geerbten Attribute) der übergebenen Metamodellklasse
	 * 
	 * @param theMofClass
	 * @return
	 */
	public static Set<Attribute> getAllAttributes(MofClass theMofClass) {
		return getAllAttributes(theMofClass, false);
	}

	/**
	 * liefert die Attribute bzw. deren Namen (inkl. der Superklassen) der übergebenen Metamodellklasse
	 * 
	 * @param theMofClass
	 * @param onlyName
	 *            wenn true werden die Namen der Attribute (Objekte vom Typ String) und nicht die Attribute Objekte in der Liste
	 *            gespeichert. False übernimmt das Default-Verhalten und liefert die Attribute. true liefert nur die Namen.
	 * @return Menge von Attributen bzw. Attributnamen (abhängig von onlyName)
	 */
	public static Set getAllAttributes(MofClass theMofClass, boolean onlyName) {
		Collection mofClassAndSuperClasses = getAllTypes(theMofClass);

		Set allAttributes = new HashSet();
		Iterator iterator = mofClassAndSuperClasses.iterator();

		while (iterator.hasNext()) {
			// es werden alle features der klasse inkl. der Superklassen ausgewertet
			MofClass aMofClass = (MofClass) iterator.next();
			List contents = aMofClass.getContents();
			for (Object object : contents) {
				if (object instanceof Attribute) {
					Attribute attribute = (Attribute) object;
					// With onlyName set, attributes of the same name in different classes collapse
					// into one entry. Example: "id" declared in a class and again in its supertype
					// gives one string, but two Attribute objects when onlyName is false.
					addFeature(attribute, allAttributes, onlyName);
				}
			}
		}
		return allAttributes;
	}

	/**
	 * Liefert eine Liste von Attributes der übergebenen Klasse, die die Visibility Protected haben. <b>Vererbte Attribute sind nicht
	 * enthalten!</b>
	 * 
	 * @param theMofClass
	 * @return
	 */
	private static List<Attribute> getProtectedAttributesOfThisClass(MofClass theMofClass) {
		List<Attribute> result = new ArrayList<>();
		List contents = theMofClass.getContents();
		for (Object content : contents) {
			if (content instanceof Attribute) {
				Attribute attribute = ((Attribute) content);
				VisibilityKind visibility = attribute.getVisibility();
				if (visibility.equals(VisibilityKindEnum.PROTECTED_VIS)) {
					result.add(attribute);
				}
			}
		}
		return result;
	}

	/**
	 * Liefert eine Liste von String, die die Namen der protected Attribute der mdfClass enthält.
	 * 
	 * @param mdfClass
	 * @return
	 */
	public static <T extends MDFObject> List<String> getProtectedAttributeNamesForClass(MDFClass<T> mdfClass) {
		// Always includes inherited protected attributes.
		List<Attribute> protectedAttributes = getProtectedAttributes((MofClass) mdfClass.refMetaObject(), true);
		List<String> attributeNames = new ArrayList<>();
		for (Attribute attribute : protectedAttributes) {
			attributeNames.add(attribute.getName());
		}
		return attributeNames;
	}

	/**
	 * liefert eine Liste von Attributes der übergebenen Klasse, die die Visibility Protected haben. Ist includeSuperclasses true, so
	 * werden die Attribute einschließlich der vererbten Attribute geliefert.
	 * 
	 * @param mofClass
	 * @param includeSuperclasses
	 * @return
	 */
	public static List<Attribute> getProtectedAttributes(MofClass mofClass, boolean includeSuperclasses) {
		List<Attribute> result = new ArrayList<>();
		// Superclass order follows the HashSet from getAllTypes, so the list order is unspecified.
		// Without superclasses only attributes declared on the class itself count.
		if (includeSuperclasses) {
			Collection<MofClass> mofClassAndSuperClasses = getAllTypes(mofClass);
			for (MofClass mofCls : mofClassAndSuperClasses) {
				result.addAll(MDFObjectUtil.getProtectedAttributesOfThisClass(mofCls));
			}
		} else {
			result = MDFObjectUtil.getProtectedAttributesOfThisClass(mofClass);
		}
		return result;
	}


	/**
	 * liefert alle Referenzen, die von der übergebenen Metamodellklasse ausgehen, inklusive der geerbten Referenzen.
	 * 
	 * @param theMofClass
	 * @return
	 */
	public static Set<Reference> getAllReferences(MofClass theMofClass) {
		Set<Reference> references = new HashSet<Reference>();

		Collection<MofClass> mofClassAndSuperClasses = getAllTypes(theMofClass);
		for (MofClass mofClass : mofClassAndSuperClasses) {
			List<?> content = mofClass.getContents();
			for (Object o : content) {
				if (o instanceof Reference) {
					references.add((Reference) o);
				}
			}
		}

		return references;
	}

	/**
	 * Fügt ein Feature der übergebenen Menge im Namen (String) oder als direktes Objekt (Feature) hinzu
	 * 
	 * @param feature
	 * @param features
	 *            Menge in der das Objekt abgelegt wird
	 * @param onlyName
	 *            wenn true wird nur der Name in der Menge gespeichert (Java Objekt vom Typ String), ansonsten das Feature.
	 */
	public static void addFeature(Feature feature, Set features, boolean onlyName) {
		if (onlyName) {
			features.add(feature.getName());
		} else {
			features.add(feature);
		}
	}

	public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(MDFObject theMDFObject,
			Class<T_Result> theType, String theRoleName) {
		MofClass mofClass = (MofClass) theMDFObject.refMetaObject();
		return getMetaClassInformation(mofClass, theType, theRoleName);
	}

	/**
	 * liefert alle im übergebenen Metamodell-Objekt vorhandenen Features, die den gewünschten Typ und Namen besitzen. Dabei werden alle
	 * Superklassen mit in Betracht gezogen, aus denen diese Features erben könnten.
	 * 
	 * @param theMofClass
	 *            das Metamodell-Objekt (bzw. die Metaklasse), zu der die Liste von Modellelementen ermittelt werden soll
	 * @param theType
	 *            der Interface Typ, dem die Modellelemente entsprechen sollen (optional, wenn leer wird der Name als Kriterium
	 *            angesehen)
	 * @param theRoleName
	 *            der Name des gewünschten Metamodell-Objekts (optional, wenn leer werden alle Objekte vom gewünschten Typ
	 *            zusammengefasst)
	 * @return eine Liste der Metamodell-Objekte oder eine leere Liste, wenn keine Ergebnisse gefunden wurden
	 */
	public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(MofClass theMofClass, Class<T_Result> theType,
			String theRoleName) {
		// The closure is computed and then registered in the cache. Repeated lookups of a class
		// hit the cache as long as it is among the last four entries.
		Set<MofClass> mofClassAndSuperClasses = new HashSet<>();
		findSuperTypes(theMofClass, mofClassAndSuperClasses, new HashSet<>());
		updateSuperTypeCache(theMofClass, mofClassAndSuperClasses);

		// With both theType and theRoleName null, no filter applies and the result is empty. The
		// emptiness check only fires for a null class, because a found closure always contains the
		// class itself.
		if (mofClassAndSuperClasses.isEmpty() || (theRoleName == null && theType == null)) {
			return new HashSet<>();
		}

		Collection<T_Result> result = new HashSet<>();
		Iterator iterator = mofClassAndSuperClasses.iterator();
		while (iterator.hasNext()) {
			// es werden alle features der klasse inkl. der Superklassen ausgewertet
			MofClass aMofClass = (MofClass) iterator.next();
			List contents = aMofClass.getContents();
			for (Object object : contents) {
				if (object instanceof ModelElement) {
					ModelElement modelElement = (ModelElement) object;
					// Without a type, the name alone decides and the element is cast unchecked to
					// T_Result. With a type, the name is an optional extra filter.
					if (theType == null) {
						if (modelElement.getName().equals(theRoleName)) {
							result.add((T_Result) object);
						}
					} else {
						if (theType.isInstance(object)) {
							if (theRoleName == null || modelElement.getName().equals(theRoleName)) {
								result.add(theType.cast(modelElement));
							}
						}
					}
				}
			}
		}
		return result;
	}

	private static void updateSuperTypeCache(MofClass theMofClass, Set<MofClass> mofClassAndSuperClasses) {
		// The stored set is the same instance that getAllTypes hands back and that
		// getMetaClassInformation iterates. A caller that changes that set also changes what later
		// lookups of this class return.
		Pair<MofClass, Set<MofClass>> cacheEntry = new Pair<MofClass, Set<MofClass>>(theMofClass, mofClassAndSuperClasses);
		cacheEntry.setValue1(theMofClass);
		cacheEntry.setValue2(mofClassAndSuperClasses);
		// The cache is a ring buffer that keeps only the last four computed closures. With the
		// counter at 3, this write fills slot 3 and the counter wraps to 0, so the fifth call
		// overwrites the first entry.
		_superTypeCollectionCache[_cacheCounter % LOCALCACHESIZE] = cacheEntry;
		_cacheCounter = (_cacheCounter + 1) % LOCALCACHESIZE;
	}

	private static int _cacheCounter = 0;
	/**
	 * Must equal the length of the array in _superTypeCollectionCache, which is created with a
	 * literal 4. A larger value here would index past the array in findSuperTypes and
	 * updateSuperTypeCache.
	 */
	private static final int LOCALCACHESIZE = 4;

	public static <T_Result extends ModelElement> boolean isInMetaClass(MDFObject theMDFObject, Class<T_Result> theType,
			String theRoleName) {
		Collection<T_Result> result = getMetaClassInformation(theMDFObject, theType, theRoleName);
		return !result.isEmpty();
	}

	/**
	 * fügt alle Supertypen des übergebenen MDFObjects in einer Collection zusammen
	 * 
	 * @param mdfObject
	 *            Quellobjekt
	 * @return Collection mit allen Supertypen. Referenz auf Quellobjekt ist enthalten. Wenn mdfObject null ist wird eine leere
	 *         Collection geliefert.
	 */
	public static Collection<MofClass> getAllTypes(MDFObject mdfObject) {
		// A null object gives an immutable empty list, while getAllTypes(MofClass) gives a
		// modifiable empty set for null.
		if (mdfObject != null) {
			return getAllTypes((MofClass) mdfObject.refMetaObject());
		}

		return Collections.emptyList();
	}

	/**
	 * fügt alle Supertypen der übergebenen Klasse in einer Collection zusammen
	 * 
	 * @param theMofClass
	 *            Quellobjekt
	 * @return Collection mit allen Muttertypen. Referenz auf Quellobjekt ist enthalten.
	 */
	public static Collection<MofClass> getAllTypes(MofClass theMofClass) {
		return getAllTypes(theMofClass, false);
	}

	/**
	 * fügt alle Supertypen der übergebenen Klasse in einer Collection zusammen
	 * 
	 * @param theMofClass
	 *            Quellobjekt
	 * @param onlyName
	 *            wenn true werden die Namen der Muttertypen (Objekte vom Typ String) und nicht die Type Objekte in der Liste gespeichert.
	 *            False übernimmt das Default-Verhalten und liefert die Type Objekte.
	 * @return Collection mit allen Muttertypen (Name und Typen). Es wird das erste gefundene Objekt gespeichert, alle weitern werden
	 *         nicht durch nochmalige Traversierung der Vererbungshierarchie ermittelt. Referenz auf Quellobjekt ist enthalten.
	 */
	public static Collection getAllTypes(MofClass theMofClass, boolean onlyName) {
		if (theMofClass == null) {
			return new HashSet<>();
		}
		Collection result;
		if (onlyName) {
			result = new HashSet<String>();
			findSuperTypesOnlyName(theMofClass, (Set) result, new HashSet<MofClass>());
		} else {
			result = new HashSet<MofClass>();
			findSuperTypes(theMofClass, (Set) result, new HashSet<>());
			updateSuperTypeCache(theMofClass, (Set) result);
		}
		return result;
	}

	private static Collection<MofClass> findSuperTypes(MofClass theMofClass, Collection<MofClass> superTypes, Set<MofClass> visitedTypes) {
		if (theMofClass == null) {
			return superTypes;
		}

		// A cache hit copies the stored closure, which already contains theMofClass itself, and
		// skips the walk. The hit can also happen for a supertype reached during the recursion.
		for (int i = 0; i < LOCALCACHESIZE; i++) {
			Pair<MofClass, Set<MofClass>> cache = _superTypeCollectionCache[i];
			if (cache != null && theMofClass.equals(cache.getValue1())) {
				superTypes.addAll(cache.getValue2());
				return superTypes;
			}
		}

		// Together with visitedTypes this stops the recursion on diamond inheritance and on cyclic
		// supertype links, so each class is added once.
		if (superTypes.contains(theMofClass)) {
			return superTypes;
		}
		superTypes.add(theMofClass);
		Collection directSuperTypes = theMofClass.getSupertypes();

		Iterator iterator = directSuperTypes.iterator();
		while (iterator.hasNext()) {
			MofClass aDirectSuperType = (MofClass) iterator.next();
			if (visitedTypes.add(aDirectSuperType)) {
				findSuperTypes(aDirectSuperType, superTypes, visitedTypes);
			}
		}
		return superTypes;
	}

	private static void findSuperTypesOnlyName(MofClass theMofClass, Set<String> superTypes, Set<MofClass> visitedTypes) {
		// Traversal is keyed by name. If two distinct classes share a name, the second counts as
		// already seen and its supertypes are not followed. This path neither reads nor fills the
		// supertype cache.
		if (theMofClass != null && superTypes.add(theMofClass.getName())) {
			Collection directSuperTypes = theMofClass.getSupertypes();
			Iterator iterator = directSuperTypes.iterator();
			while (iterator.hasNext()) {
				MofClass aDirectSuperType = (MofClass) iterator.next();
				if (visitedTypes.add(aDirectSuperType)) {
					findSuperTypesOnlyName(aDirectSuperType, superTypes, visitedTypes);
				}
			}
		}
	}

	public static AssociationEnd getOppositeAssociationEnd(AssociationEnd theOneAssociationEnd) {
		try {
			if (theOneAssociationEnd == null) {
				return null;
			}
			Association association = (Association) theOneAssociationEnd.getContainer();
			Iterator<?> associationEnds = association.getContents().iterator();
			// Assumes the first two contents of the association are its ends. Fewer elements, or a
			// non-end in those slots, throws; the catch below logs that and returns null.
			AssociationEnd end1 = (AssociationEnd) associationEnds.next();
			if (end1.equals(theOneAssociationEnd)) {
				return (AssociationEnd) associationEnds.next();
			} else {
				AssociationEnd end2 = (AssociationEnd) associationEnds.next();
				if (!end2.equals(theOneAssociationEnd)) {
					// the given end is not part of its own association
					return null;
				}
				return end1;
			}
		} catch (Exception e) {
			// Any failure during the lookup is logged and mapped to null, the same result as a
			// null argument.
			Log.logException("", e);
			return null;
		}
	}

	/**
	 * Verbindet theModelElement über die Referenz theRoleName mit object.
	 * 
	 * @param object
	 *            the MDFObject to be connected to theModelElement
	 * @param theRoleName
	 *            the role name of the Reference
	 * @param theModelElement
	 *            the MDFObject which is the target of the Reference
	 */
	public static void addToReference(MDFObject object, String theRoleName, MDFObject theModelElement) {
		connectWithObject(object, theRoleName, theModelElement);
	}

	/**
	 * Fügt theMDFObject der mehrwertigen Referenz theRoleName hinzu oder setzt es als Wert einer einwertigen Referenz.
	 * 
	 * @param mdf
	 *            the MDFObject to be connected to theMDFObject
	 * @param theRoleName
	 *            the role name of the Reference
	 * @param theMDFObject
	 *            the MDFObject which is the target of the Reference
	 */
	private static void connectWithObject(MDFObject mdf, String theRoleName, MDFObject theMDFObject) {
		final Object value = mdf.mdfGetValue(theRoleName);
		// A multi-valued reference is extended through the collection returned by mdfGetValue. A
		// single-valued one is overwritten, replacing any earlier target.
		if (value instanceof Collection) {
			((Collection<Object>) value).add(theMDFObject);
		} else {
			mdf.mdfSetValue(theRoleName, theMDFObject);
		}
	}


	/**
	 * liefert die möglichen Enumeration-Werte.
	 * 
	 * @param theMDFObject
	 * @param theEnumerationName
	 * @return
	 */
	public static List<Object> getPossibleEnumerationValues(MDFObject theMDFObject, String theEnumerationName) {
		return getPossibleEnumerationValues(theMDFObject, theEnumerationName, null);
	}
	
	public static List<Object> getPossibleEnumerationValuesFromAttributeName(MDFObject theMDFObject, String attributeName, String firstEntry) {
		Collection<Attribute> attribs = getMetaClassInformation(theMDFObject, Attribute.class, attributeName);
		// Throws NoSuchElementException when the class has no attribute of that name. With several
		// matches from the hierarchy an arbitrary one is taken, since the result is a HashSet.
		Attribute attrib = attribs.iterator().next();
		return getPossibleEnumerationValues(theMDFObject, attrib.getType().getName(), firstEntry);
	}


	/**
	 * liefert die möglichen Enumeration-Werte.
	 * 
	 * @param theMDFObject
	 * @param theEnumerationName
	 * @param firstEntry
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> getPossibleEnumerationValues(MDFObject theMDFObject, String theEnumerationName, String firstEntry) {
		IModelBridge<?, ?, ?, ?> bridge = (IModelBridge<?, ?, ?, ?>) theMDFObject.mdfGetOutermostPackage().getBridge();
		List<Object> possibleValues = null;
		for (EnumerationType enumType : (Collection<EnumerationType>) bridge.getAllEnumerations()) {
			if (!enumType.getName().equals(theEnumerationName)) {
				continue;
			}
			possibleValues = new ArrayList<Object>();
			if (firstEntry != null) { // optional first element before the labels
				possibleValues.add(firstEntry);
			}
			possibleValues.addAll((Collection<? extends Object>) enumType.getLabels());
			break;
		}
		// Returns null, not an empty list, when no enumeration has the given name. The first
		// enumeration with a matching name wins, and firstEntry, if given, comes before its
		// labels.
		return possibleValues;
	}

	interface IAttributeSetter {

		void setAttribute(ISetterConfiguration configuration);

	}

	interface IRelationSetter {

		void setRelation(final RelationSetterConfiguraiton ctx) throws MDFLocalTypeChangeException;

	}

}
