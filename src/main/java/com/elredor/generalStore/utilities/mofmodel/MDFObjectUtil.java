package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.bridge.IMDFMetaModelInfo;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.consistencychecks.IConsistencyCheckService;
import aquintos.mdf.exception.MDFUnkownClassException;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;
import aquintos.mmregistry.IMetamodelIdentifier;
import aquintos.mmregistry.IMetamodelMetadata;
import aquintos.mmregistry.MetamodelMetadataServiceHelper;
import aquintos.modelbridge.BridgeFactoryHelper;
import aquintos.modelbridge.IBridgeFactory;
import aquintos.utilities.Pair;
import aquintos.utilities.caching.TempCacheRegistry;
import aquintos.utilities.collections.AbstractMultiValueMap;
import aquintos.utilities.collections.Generifier;
import aquintos.utilities.collections.IEstimatedSize;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.MultiValueMap;
import aquintos.utilities.collections.Ref;
import aquintos.utilities.collections.Triple;
import aquintos.utilities.concurrent.CallableAdapter;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;
import aquintos.utilities.service.OSGiServiceUse;
import aquintos.utilities.status.ResultStatus;
import aquintos.utilities.string.StringUtil;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.IAdditionalModelConstrain;
import com.elredor.generalStore.utilities.mofmodel.collector.DepthFirstMDFObjectCollector;
import com.vector.annotations.obfuscation.Keep;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Feature;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import lombok.SneakyThrows;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import ru.novosoft.mdf.ext.IMDFNameProvider;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFBaseObject;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.ext.MofModelPackage;
import ru.novosoft.mdf.ext.SimpleDate;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.IStructuredSyncCloneExtension;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedRichText;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.datatypes.IMDFPrimitiveType;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.proxies.IMDFObjectProxyBuilder;
import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.util.AllInstancesOfTypeProvider;
import vi.mdf.nodsl.modeling.util.IAssociationFilter;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.ModelUtil;
import vi.mdf.nodsl.modeling.util.checkout.CheckoutBranchNameProviderServiceLocator;
import vi.mdf.nodsl.modeling.util.clone.DefaultProxyRelationCallback;
import vi.mdf.nodsl.modeling.util.container.MDFContainerUtil;
import vi.mdf.nodsl.modeling.util.deletion.IMDFDeletion;
import vi.mdf.nodsl.modeling.util.scope.IScopeDefinitionService;
import vi.status.nodsl.base.IResultStatus;

/**
 * Utility methods for reading, collecting and caching MOF classes, features and relations of MDF objects.
 * Static helpers for MDF/JMI model objects: containment subtree traversal, reduction of object
 * sets to their topmost containers, instance lookup by type, and metaclass queries.
 * Static helpers for copying attributes, relations and meta information between model objects, and
 * for replacing, re-parenting and deleting them. All public copy methods write through the default
 * setters declared below.
 */
@SuppressWarnings("restriction")
@Keep
public class MDFObjectUtil {

	public static final String DEFAULT_BRANCH_NAME = "-";
	public static final String DEFAULT_BRANCH_REVISION = "0";
	private static final String VALID_REVISION_FOR_BRANCH_RENAMING = "0";
	private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Default writers that every public copy method passes on; the package-private overloads
	 * accept another setter in their place.
	 */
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

	/** Throws the given throwable unchecked, as Lombok's {@code @SneakyThrows} does. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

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
        @SuppressWarnings("unchecked")
        Class<? extends MDFClass<?>> ret = (Class<? extends MDFClass<?>>) classClass.asSubclass(MDFClass.class);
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

	
	/**
	 * Copies all attributes from theSourceObject to theTargetObject. Volatile attributes are skipped.
	 * Only non-initial source values are written, and only to target attributes that still hold
	 * their initial value.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject,false);
	}
	/**
	 * Copies all attributes from theSourceObject to theTargetObject. Volatile attributes
	 * are skipped. If overrideAllAttributes is FALSE, then only non-initial source values
	 * are transfered to target attributes that still hold their initial value.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param overrideAllAttributes
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject, overrideAllAttributes, false, DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
	}
	
	/**
	 * Copies the attributes from `theSourceObject` to `theTargetObject` which:
	 * <ul>
	 * 	  <li>are not volatile and </li>
	 *    <li>are not changed markers.</li>
	 * </ul>
	 * In addtion the `overrideAllAttributes` flag is set to `FALSE`.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 */
	public static void copyAllPossibleAttributesWithoutChangedMarker(MDFObject theTargetObject, MDFObject theSourceObject) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject, false, true, DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
	}
	
	/**
	 * 
	 * Copies all possible attribute values from theSourceObject to theTargetObject.
	 * 
	 * @param theTargetObject         object to which the attributes should be transferred
	 * @param theSourceObject         source object which attributes should be transferred
	 * @param overrideAllAttributes   if FALSE, only non-initial attributes are transfered
	 * @param ignoreChangeMarker	  If `true` than changed markers will not be transfered.
	 * @param setter                  writes the single attribute values
	 */
	static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes,boolean ignoreChangeMarker, IAttributeSetter setter) {
		copyAttributes(theTargetObject, theSourceObject, overrideAllAttributes,ignoreChangeMarker, Collections.emptySet(), setter);
	}
	
	/**
	 * Transfers the values of the attributes provided via `attributesToCopy` from 
	 * `theSourceObject` to `theTargetObject`.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param overrideAllAttributes If true this method will always take the source values,
	 *                              otherwise only non-initial attributes are transfered.
	 * @param attributesToCopy The collection of attributes that should be copied.<br>
	 * 				If empty, all non-volatile attributes are copied.
	 */
	public static void copyAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes, Set<MDFAttributeInfo> attributesToCopy) {
		copyAttributes(theTargetObject, theSourceObject, overrideAllAttributes, false,attributesToCopy, DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
	}
	
	/**
	 * Transfers the values of the attributes provided via `attributesToCopy` from 
	 * `theSourceObject` to `theTargetObject`.
	 * 
	 * If a value of the source object equals the value of the target object it will be skipped.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param overrideAllAttributes If true this method will always take the source values,
	 *                              otherwise only non-initial attributes are transfered.
	 * @param ignoreChangeMarker	  If `true` than changed markers will not be transfered.
	 * @param attributesToCopy The collection of attributes that should be copied.<br>
	 * 				If empty, all non-volatile attributes of the target object are copied.
	 * @param setter writes the single attribute values
	 */
	static void copyAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes, boolean ignoreChangeMarker, Set<MDFAttributeInfo> attributesToCopy, IAttributeSetter setter) {
		
		// The loop walks the target's attributes, not the source's. A target attribute is filtered
		// out here if it is volatile, if it is a change marker while ignoreChangeMarker is set, or
		// if it is missing from a non-empty attributesToCopy.
		final Map<MDFAttributeInfo, Object> targetAttributes=((InternalMDFObject)theTargetObject).mdfGetAttributes(attribute->!skipCopyOfAttribute(ignoreChangeMarker, attribute, attributesToCopy));
		
		for(Map.Entry<MDFAttributeInfo, Object> entry:targetAttributes.entrySet()) {
			final MDFAttributeInfo targetAttribute=entry.getKey();
			final String attributeName=targetAttribute.getName(); 
			final Object targetValue=entry.getValue();

			// Source and target attributes are matched only by name. A source without that
			// feature, or with a non-attribute feature of that name, contributes nothing.
			final MDFFeatureInfo sourceFeature=theSourceObject.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(attributeName);
			if(!(sourceFeature instanceof MDFAttributeInfo)) {
				continue;
			}
			
			//only attributes of the same feature type are copied
			if(targetAttribute.getFeatureType()==sourceFeature.getFeatureType()) {
				// The value is read through the source's own feature info, because the source may
				// belong to a different class than the target.
				final Object sourceValue = ((InternalMDFObject)theSourceObject).mdfGetValueObject(sourceFeature);
				
				// Objects.equals also treats two nulls as equal, so no write happens when both
				// sides are null.
				if(Objects.equals(sourceValue,targetValue)) {
					//both attributes are equal - nothing to do
					continue;
				}

				// Unless overriding, a source value is taken only if it differs from its initial
				// value. It is written only if the target still holds its initial value. Example:
				// with override false, a source value that was changed and a target at its initial
				// value gives a write; a target that was already changed keeps its value.
				final boolean copyFromSource=overrideAllAttributes || !theSourceObject.mdfIsInitialValue(attributeName,sourceValue);
				final boolean writeToTarget=(overrideAllAttributes || theTargetObject.mdfIsInitialValue(attributeName,targetValue));

				if(copyFromSource&&writeToTarget) {
					// A new configuration is built for each written attribute, so a setter never
					// sees values left over from an earlier attribute.
					final ISetterConfiguration configuration=new DefaultSetterConfiguration();
					configuration.setSource(theSourceObject);
					configuration.setTarget(theTargetObject);
					configuration.setFeature(targetAttribute);
					configuration.setValue(sourceValue);
					setter.setAttribute(configuration);
				}
			}
		}
	}
	
	/**
	 * An empty attributesToCopy means "no restriction". Volatile attributes are always skipped,
	 * whatever the other arguments.
	 */
	private static boolean skipCopyOfAttribute(boolean ignoreChangeMarker, MDFAttributeInfo targetAttribute,
			Set<MDFAttributeInfo> attributesToCopy) {
		return targetAttribute.isVolatile() 
				|| (ignoreChangeMarker && isChangeMarker(targetAttribute))
				|| (!attributesToCopy.isEmpty()&&!attributesToCopy.contains(targetAttribute));
	}
	
	static boolean isChangeMarker(MDFAttributeInfo targetAttribute) {
		// The cast is reached only for marker attributes, because && stops evaluating once
		// isMarkerAttribute() is false.
		if((targetAttribute.isMarkerAttribute()&&
				"ChangedMarker".equals(((MDFMarkerAttributeInfo)targetAttribute).getMarkerIdentifier().getMarker()))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Copies relations from an element to another element.
	 *
	 * @param theTargetObject             element to which the relations should
	 *                                    be transferred
	 * @param theSourceObject             source object which relations should be
	 *                                    transferred
	 * @param copyAllRelation             If TRUE, all relations will be copied,
	 *                                    otherwise only multirelation
	 * @param overwriteNotMultiRelation   allow to overwrite notMultiRelation
	 *                                    relations of the target
	 * @param deleteSourceUpperBounds	Whether upper bounds corresponding to subsets should be deleted or not if subsets were moved to the target object
	 */
	public static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean copyAllRelation,   boolean overwriteNotMultiRelation,
			boolean deleteSourceUpperBounds) {


		// A null mapping makes copyRelations look up each target relation by name on the target's
		// class.
		return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, null, DEFAULT_RIGTHS_CHECKING_RELATION_SETTER);

	}
	private static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean copyAllRelation,   boolean overwriteNotMultiRelation,
			boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping, IRelationSetter setter) {
		// An empty ignore set means no relation is excluded by name.
		return copyRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, featureInfosMapping, setter, Collections.emptySet());
	}
	
	/**
	 * Copies relations from an element to another element.
	 *
	 * @param theTargetObject             element to which the relations should
	 *                                    be transferred
	 * @param theSourceObject             source object which relations should be
	 *                                    transferred
	 * @param copyAllRelation             If TRUE, all relations will be copied,
	 *                                    otherwise only multirelation
	 * @param overwriteNotMultiRelation   allow to overwrite notMultiRelation
	 *                                    relations of the target
	 * @param deleteSourceUpperBounds	Whether upper bounds corresponding to subsets should be deleted or not if subsets were moved to the target object
	 * @param featureInfosMapping if source uses a different metamodel version as the target this mapping will be used for remapping relations in target.
	 * @param namesOfRelationsToIgnore All relations with this names specified will be ignored.
	 */
	public static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean copyAllRelation,   boolean overwriteNotMultiRelation,
			boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping, 
			Set<String> namesOfRelationsToIgnore) {
		return copyRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, featureInfosMapping, DEFAULT_RIGTHS_CHECKING_RELATION_SETTER, namesOfRelationsToIgnore);
	}
	
	static IStatus copyRelations(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelations,boolean overwriteNotMultiRelation, boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping, IRelationSetter setter, Set<String> namesOfRelationsToIgnore) {
		final Collection<IResultStatus<?>> notCheckedOutElements=new ArrayList<>();
		// The source's relations are gathered before anything is written, grouped as relation info
		// to the list of related objects.
		final AbstractMultiValueMap<MDFRelationInfo, MDFObject, List<MDFObject>> relationsToCopy=internalCollectRelationsToCopy(theSourceObject, copyAllRelations, namesOfRelationsToIgnore);
		
		for(Map.Entry<MDFRelationInfo, List<MDFObject>> entry:relationsToCopy.entrySet()) {
			final MDFRelationInfo relationInfo=entry.getKey();
			final List<MDFObject> targets=entry.getValue();
				
			MDFRelationInfo targetRelationInfo=null;
			
						
			// The mapping is used only when it yields a relation info. A missing or non-relation
			// entry falls back to a lookup by name.
			if(featureInfosMapping!=null&&featureInfosMapping.get(relationInfo) instanceof MDFRelationInfo ) {
				targetRelationInfo=(MDFRelationInfo) featureInfosMapping.get(relationInfo);
			}else{
				try {
					// When looking up by name, the opposite role name must also match. A relation
					// of the same name that leads to another role is skipped.
					targetRelationInfo=getMDFRelationInfo(theTargetObject.mdfGetClass(), relationInfo.getName());
					// ensure the relations point to the same role
					if(! targetRelationInfo.getOppositeRoleName().equals(relationInfo.getOppositeRoleName())) {
						continue;
					}
				} catch (IllegalArgumentException e) {
					// A relation that is absent on the target class is only logged at info level
					// and skipped; it does not fail the copy.
					Log.printInfoText(e.getMessage());
					Log.printInfoText(MessageFormat.format(Messages.getString("MDFObjectUtil.noSuchRelation4Object"),  //$NON-NLS-1$
							relationInfo.getName(), 
							theTargetObject, 
							theSourceObject.mdfGetClass().mdfGetMofName(),
							theTargetObject.mdfGetClass().mdfGetMofName()));
					continue;
				}
			}
			Object targetRelation;
			Object sourceRelation;
			// Both relation values are read once per relation and shared by every target written
			// for it. A failed read skips the whole relation.
			try {
				targetRelation = theTargetObject.mdfGetValue(targetRelationInfo.getName());
				sourceRelation = theSourceObject.mdfGetValue(relationInfo.getName());
			} catch (IllegalArgumentException e) {
				// The Target Object does not have this Relation
				continue;
			}
			
			for (MDFObject target : targets) {
				try {
					RelationSetterConfiguraiton configuration;
					configuration = new RelationSetterConfiguraiton();
					configuration.setOverwriteNotMultiRelation(overwriteNotMultiRelation);
					configuration.setDeleteSourceUpperBound(deleteSourceUpperBounds);
					configuration.setRelationInfo(relationInfo);
					configuration.setTargetRelationInfo(targetRelationInfo);
					// Every write asks the setter to check the target type.
					configuration.setCheckForTargetType(true);
					configuration.setTargetRelation(targetRelation);
					configuration.setSourceRelation(sourceRelation);
					configuration.setSource(theSourceObject);
					configuration.setTarget(theTargetObject);
					configuration.setFeature(targetRelationInfo);
					configuration.setValue(target);
					//actually writing through the the parameters
					setter.setRelation(configuration);
				} catch (GIllegalModelAccessException imae) {
					// A locked element does not stop the copy. The protected object is looked up
					// by UUID in the target's outermost package and recorded as a warning, and the
					// loop goes on.
					MDFObject protectedObject = theTargetObject.mdfGetOutermostPackage()
							.getElementByUUID(imae.getProtectedObjectInfo().getUUID());
					notCheckedOutElements.add(
							new ResultStatus(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", protectedObject));
				} catch (MDFLocalTypeChangeException e) {
					// A local type change aborts at once with an error status. Warnings collected
					// so far are not returned.
					return ResultStatus.createError(e);
				}
			}
		}
		// Locked elements are reported together as one WARNING MultiStatus; otherwise the result
		// is OK.
		if (!notCheckedOutElements.isEmpty()) {
			return new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.WARNING, notCheckedOutElements
					.toArray(new IStatus[0]), Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}
	
	
	/**
	 * Collects all relations to copy from the #theSourceObject.
	 * 
	 * @param theSourceObject
	 * @param copyAllRelations
	 * @param namesOfRelationsToIgnore
	 * @return Returns a map of a MDFRelationInfo to all MDFObjects related through this MDFRelationInfo.
	 */
	private static AbstractMultiValueMap<MDFRelationInfo, MDFObject, List<MDFObject>> internalCollectRelationsToCopy(MDFObject theSourceObject, boolean copyAllRelations, Set<String> namesOfRelationsToIgnore){
		final MultiValueMap<MDFRelationInfo, MDFObject> map=new MultiValueMap<>();
		for (final MDFReference mdfReference : theSourceObject.mdfReferences(
				MDFReferenceIteratorKind.ALL_ASSOCIATIONS_AND_COMPOSITE_CHILDREN_ENUM_SET, false)) {

			final MDFRelationInfo relationInfo = mdfReference.getRelationInfo();

			// A null ignore set is allowed. Without copyAllRelations, only relations for which
			// isToSourceMultiple() is true are collected.
			if ((namesOfRelationsToIgnore != null && namesOfRelationsToIgnore.contains(relationInfo.getName()))
					|| (!copyAllRelations && (!relationInfo.isToSourceMultiple()))) {
				continue;
			}

			// Each related object becomes its own entry under the relation, so one relation can
			// yield several writes.
			for (final MDFObject oldRelationTarget : mdfReference) {
				map.put(relationInfo, oldRelationTarget);
			}
		}

		// The double cast through the raw type only changes the static type; the map itself is
		// returned unchanged.
		return (AbstractMultiValueMap<MDFRelationInfo, MDFObject, List<MDFObject>>) (AbstractMultiValueMap)map;
	}


	/**
	 * This method copies the external relations from the #theSourceObject to the
	 * #theTargetObject, using the source object as scope.
	 *
	 * @param theTargetObject             Target object
	 * @param theSourceObject             Source object (the original)
	 * @param copyAllRelations            If true, all relations will be copied
	 * @param overwriteNotMultiRelation   If target already has a reference to a
	 *                                        specific role, it will be overwritten
	 *                                        (only if the relation is NOTMULTI)
	 * @return the status of the copy process
	 */
	public static IStatus copyAllExternalRelationsWithDisabledReuseSync(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelations, boolean overwriteNotMultiRelation) {
		// The first configuration argument is passed as null here.
		ExternalRelationCopierConfiguration copierConfiguration=new ExternalRelationCopierConfiguration(null,copyAllRelations, overwriteNotMultiRelation);
		// The source object doubles as the scope, and no conflict handler is given.
		return copyExternalRelationsWithDisabledReuseSync(theTargetObject, theSourceObject, theSourceObject, copierConfiguration,null);
	}
	
	/**
	 * This method copies the external relations from the #theSourceObject to the
	 * #theTargetObject.
	 *
	 * @param theTargetObject             Target object
	 * @param theSourceObject             Source object (the original)
	 * @param scope the scope the relations are searched in.
	 * @param externalRelationCopierConfiguration the configuration how the specific relations will
	 * 		be treated individually.
	 * @param conflictHandler handler for relation conflicts, may be <code>null</code>.
	 * @return the status of the copy process
	 */
	public static IStatus copyExternalRelationsWithDisabledReuseSync(MDFObject theTargetObject, MDFObject theSourceObject, MDFObject scope, ExternalRelationCopierConfiguration externalRelationCopierConfiguration, IRelationConflictHandler conflictHandler) {
		// Both predicates always return false for every object and relation.
		return copyExternalRelationsWithDisabledReuseSync(theTargetObject, theSourceObject, scope, externalRelationCopierConfiguration, conflictHandler,o->false,r->false);
	}
	
	/**
	 * This method copies the external relations from the #theSourceObject to the
	 * #theTargetObject.
	 *
	 * @param theTargetObject             Target object
	 * @param theSourceObject             Source object (the original)
	 * @param scope 					  the scope the relations are searched in.
	 * @param externalRelationCopierConfiguration the configuration how the specific relations will
	 * 		be treated individually.
	 * @param conflictHandler handler for relation conflicts, may be <code>null</code>.
	 * @param filter predicate for relation targets
	 * @param relationFilter predicate for relations
	 * @return the status of the copy process
	 */
	public static IStatus copyExternalRelationsWithDisabledReuseSync(MDFObject theTargetObject, MDFObject theSourceObject, MDFObject scope, ExternalRelationCopierConfiguration externalRelationCopierConfiguration, IRelationConflictHandler conflictHandler, Predicate<MDFObject> filter, Predicate<MDFRelationInfo> relationFilter) {
		return new ExternalRelationCopier(theTargetObject, theSourceObject, scope, externalRelationCopierConfiguration, conflictHandler, filter,relationFilter).copyWithDisabledReuseSync();
	}
	
	
	

	/**
	 * Copies relations from an element to another element.
	 *
	 * @param theTargetObject             element to which the relations should
	 *                                    be transferred
	 * @param theSourceObject             source object which relations should be
	 *                                    transferred
	 * @param copyAllRelations            If TRUE, all relations will be copied,
	 *                                    otherwise only multirelation
	 *                                    
	 * @see MDFObjectUtil#copyAllPossibleRelations(MDFObject, MDFObject, boolean, boolean, boolean)
	 */
	public static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelations) {

		// Single-valued relations on the target may be overwritten, and source upper bounds are
		// kept.
		return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelations, true, false);
	}
	
	/**
	 * Copies the lock, checkout, revision and recreation states from one element to another,
	 * if both are {@link GMDObject}s.
	 * 
	 * @param theTargetObject             element, to which the states should be transferred
	 * @param theSourceObject             source object, which states should be transferred
	 */
	public static void copyAllPossibleMetainfos(MDFObject theTargetObject, MDFObject theSourceObject) {
		// Nothing is copied unless both objects are GMDObjects; in that case all six states are
		// taken from the source.
		if((theTargetObject instanceof GMDObject) && (theSourceObject instanceof GMDObject)) {
			GMDObject sourceMD = (GMDObject) theSourceObject;
			GMDObject replaceMD = (GMDObject) theTargetObject;
			
			replaceMD.setLockStatus(sourceMD.isLocked());
			replaceMD.setSharedLockStatus(sourceMD.isSharedLocked());
			replaceMD.setCheckoutStatus(sourceMD.isCheckedout());
			replaceMD.setDBCheckoutStatus(sourceMD.isCheckedoutInDatabase());
			replaceMD.setNewestRevisionStatus(sourceMD.isNewestRevision());
			replaceMD.setRecreatedLocallyStatus(sourceMD.isRecreatedLocally());
		}
	}
	
	
	/**
	 * Puts a original structural element (<code>theReplacedElement</code>) as child 
	 * of the same parent. If the parent relation is "multi", the element
	 * <code>theSourceElement</code> will be replaced. Otherwise the
	 * <code>theSourceElement</code> can be kept ("removeSourceFromParent" = false).
	 *
	 * @param theSourceElement      Source element (original)
	 * @param theReplacedElement    Replaced element (new/target)
	 * @param removeSourceFromParent remove original element from structure of parent, if set.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setSameParentOfElement(MDFObject theSourceElement,
			MDFObject theReplacedElement, boolean removeSourceFromParent) {

		// An element without a composite parent is left as it is.
		MDFObject parentElement = theSourceElement.refImmediateComposite();
		if (parentElement != null) { // has parent?
			String containedRoleName = theSourceElement.mdfGetImmediateCompositeAttribute();
			Class typeOfContainedRelation = parentElement.mdfGetFeatureType(containedRoleName);
			// A Collection-typed feature is taken as a "multi" role.
			if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
				// "multi" property of relation is "true"
				Class typeOfElements = parentElement.mdfGetFeatureElementType(containedRoleName);
				// The replacement goes into the same role only if its class fits the role's
				// element type.
				if (typeOfElements.isAssignableFrom(theReplacedElement.getClass())) {
					List containedElements;
					if (List.class.isAssignableFrom(typeOfContainedRelation)){
						containedElements = (List) parentElement.mdfGetValue(containedRoleName);
						// The replacement takes the source's position. Example: [a, S, b] with S
						// at index 1 becomes [a, R, b] with removal, and [a, R, S, b] without it.
						// If the source is not in the list, indexOf returns -1.
						int index = containedElements.indexOf(theSourceElement);
						if (removeSourceFromParent) {
							logMissingArtifactInListIfNecessary(index,parentElement,theSourceElement,containedRoleName);
							containedElements.remove(index);
						}
						containedElements.add(index, theReplacedElement);
					}
					else {
						// For non-List collections no position is kept; the replacement is added
						// after the possible removal.
						Collection otherElements = (Collection) parentElement.mdfGetValue(containedRoleName);
						if (removeSourceFromParent) {
							otherElements.remove(theSourceElement);
						}
						otherElements.add(theReplacedElement);
					}
				}else {//the replacement does not fit the role: use the parent's reference that fits it
					// If the parent has no reference that fits the replacement, nothing changes
					// and the source stays in place.
					Reference childReference=getParentChildReference(theReplacedElement, parentElement);
					if(childReference!=null) {
						String alternativeName=childReference.getName();
						Object value=parentElement.mdfGetValue(alternativeName);
						// The replacement is added only when the alternative role holds a List.
						// The source is still removed from its original role if requested.
						if(value instanceof List) {
							((List)value).add(theReplacedElement);
						}
						if (removeSourceFromParent && !List.class.isAssignableFrom(typeOfContainedRelation)) {
							((Collection) parentElement.mdfGetValue(containedRoleName)).remove(theSourceElement);
						} else if (removeSourceFromParent) {
							List containedElements = (List) parentElement.mdfGetValue(containedRoleName);
							int index = containedElements.indexOf(theSourceElement);
							logMissingArtifactInListIfNecessary(index,parentElement,theSourceElement,containedRoleName);
							containedElements.remove(index);
						}
					}
				}
			}
			else if (typeOfContainedRelation.isAssignableFrom(theReplacedElement.getClass())) {
				// For a single-valued role the replacement overwrites the source, whatever
				// removeSourceFromParent says. If the types do not fit, nothing is set.
				parentElement.mdfSetValue(containedRoleName, theReplacedElement);
			}
		}
	}

	/**
	 * Adds the given MDFObject as an element to the parent. Depending on the type
	 * of the relation the child is either set as value (NOTMULTI) or added to a
	 * list or collection (multi).
	 *
	 * @param child                Element that should be added to the parent
	 * @param parent               Parent
	 * @param compositionRoleName  Role name of composition
	 */
	@SuppressWarnings("rawtypes")
	// Allows to hold all types of lists in a single variable
	public static void addToParent(MDFFeatured child, MDFFeatured parent,
			String compositionRoleName) {
		// A Collection-typed role is read as a List and the child appended; otherwise the child
		// replaces the current value.
		Class typeOfContainedRelation = parent.mdfGetFeatureType(compositionRoleName);
		if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
			// "multi" property of relation is "true"
			List<MDFFeatured> containedElements = (List) parent.mdfGetValue(compositionRoleName);
			containedElements.add(child);
		}
		else {
			parent.mdfSetValue(compositionRoleName, child);
		}
	}

	/**
	 * Removes the element from its composite parent by setting its composite
	 * relation to null.
	 *
	 * @param element   Model element to remove from composition
	 */
	public static void removeFromParent(MDFObject element) {
		// Elements without a composite relation are left untouched.
		MDFRelationInfo immediateCompositeRelationInfo=element.mdfGetImmediateCompositeRelationInfo();
		if(immediateCompositeRelationInfo!=null) {
			element.mdfSetValue(immediateCompositeRelationInfo.getName(), null);
		}
	}

	/**
	 * This method finally deletes an element from the model (including all childs).<br>
	 * Caution: The information of parents, children, attributes and relations are lost!
	 * @param theElementToDelete 	element that should be deleted including childs
	 * @return the elements that were to be deleted
	 * @see MDFObjectUtil#calculateDeletePropagation(MDFObject)
	 */
	public static Collection<MDFObject> deleteElement(MDFObject theElementToDelete) {
			 // The full set to delete is computed before any element is deleted.
			 Collection<MDFObject> listOfObjectsToDelete = calculateDeletePropagation(theElementToDelete);

			try {
				for (MDFObject element : listOfObjectsToDelete) {
					// Elements that have already been removed are skipped rather than deleted
					// twice.
					if(!element.mdfIsRemoved()) { //delete elements only that have not already been removed
						element.refDelete();
					}
				}
				return listOfObjectsToDelete;

			} catch (GIllegalModelAccessException e) {
				// An access error ends the deletion early. The whole computed collection is still
				// returned, including elements that were not deleted.
				Log.logException("An error occured during deletion.", e);
			}
			return listOfObjectsToDelete;
	}

	/**
	 * Returns the collection of elements that must be deleted in order to delete <code>objectToDelete</code>
	 * @param objectToDelete the object which should be deleted
	 * @return the collection of elements that must be deleted in order to delete the  <code>objectToDelete</code>
	 */
	public static Collection<MDFObject> calculateDeletePropagation(final MDFObject objectToDelete) {
		// A NullProgressMonitor is passed, so no progress is reported and the gathering is not
		// cancelled through it.
		return getDeletionHelper().gatherObjectsToDelete(objectToDelete, new NullProgressMonitor());
	}
	
	
	
	/**
	 * This method replaces a structural element ( e.g. a component) by a new
	 * element created for the given classifier.
	 * 
	 * @param <C> The type of the new classifierObject
	 *
	 * @param sourceElement
	 *            structural element to replace
	 * @param classifierObject
	 *            classifier object for the new element
	 * @param objectCreator
	 *            method to create the new objects based on the
	 *            classifierObject
	 * @param reattachToParent          True if old element should be replaced by new one at the same
	 *                                  position in compositions; false if old element should be kept
	 *                                  in parent compositions
	 * @param replacementToNewParent	A map which maps  the children of the source object
	 * 						to the relation on how it is related to the new created replacement with the new parent object.
	 * @param handleReUses 				Whether structural reuses of the source element 
	 * 									should be changed as well.
	 * @param preserveChildren 			Should the children of the source object be preserved?
	 * @param featureInfosMapping the mapping
			from the old feature infos to the feature infos in the target object tree
	 * @return The {@link MDFObject} representing the newly created structural element.
	 * @throws MDFLocalTypeChangeException
	 */
	private static <C> MDFObject replaceClassifier(final MDFObject sourceElement, 
			final C classifierObject, 
			final IMDFObjectCreatorReplaceClassifier<C> objectCreator, 
			 final boolean reattachToParent,
			final Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses,boolean preserveChildren,
			 Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) throws MDFLocalTypeChangeException{
		
		// All arguments are packed into one configuration, and ReplaceClassifier performs the
		// replacement.
		final ReplaceClassifierConfiguration<C> conf = new ReplaceClassifierConfiguration<C>();
		conf.setSourceElement(sourceElement);
		conf.setNewClassifier(classifierObject);
		conf.setObjectCreator(objectCreator);
		conf.setReattachToParent(reattachToParent);
		conf.setReplacementToNewParent(replacementToNewParent);
		conf.setChangeAllReuses(handleReUses);
		conf.setPreserveChildren(preserveChildren);
		conf.setFeatureInfosMapping(featureInfosMapping);	
		final ReplaceClassifier<C> replaceClassifier=new ReplaceClassifier<>(conf);
		final MDFObject result=replaceClassifier.compute();
		return result;
	}
	
	/**
	 * @deprecated method's usage is discouraged
	 * @param sourceElement
	 * @param classifierObject
	 * @param objectCreator
	 * @param reattachToParent
	 * @param replacementToNewParent A map which maps  the children of the old object to  the 
	 * 		  new object and the relation name of the parent of the replacement and the new parent
	 * 
	 * @param handleReUses Whether structural reuses of the source element should be changed as well.
	 * @return the newly created element
	 * @throws MDFLocalTypeChangeException
	 */
	@Deprecated
	public static <C> MDFObject replaceClassifier(MDFObject sourceElement, 
			C classifierObject,
			IMDFObjectCreatorReplaceClassifier<C> objectCreator,
			boolean reattachToParent, 
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses) throws MDFLocalTypeChangeException{
			// Children are not preserved and no feature mapping is applied.
			return replaceClassifier(sourceElement, classifierObject, objectCreator, reattachToParent, replacementToNewParent, handleReUses,false,null);
	} 
	
	/**
	 * This method replaces a structural element (e.g. a component) by a new
	 * element (with other classifier)
	 *
	 * @param sourceElement
	 *            old structural element (e.g. Port or Component to modify)
	 * @param classifier
	 *            the type of the new structural element as Qualified Name
	 * @param reattachToParent          True if old element should be replaced by new one at the same
	 *                                  position in compositions; false if old element should be kept
	 *                                  in parent compositions
	 * @param replacementToNewParent	A map which maps  the children of the old object to  the new object and the
	 * 								relation name of the parent of the replacement and the new parent 
	 * @return The {@link MDFObject} representing the newly created structural element.
	 * @throws MDFLocalTypeChangeException see docs of{@link #replaceClassifier(MDFObject, Object, IMDFObjectCreatorReplaceClassifier, boolean, Map, boolean, boolean, Map)}
	 * @deprecated method's usage is discouraged
	 */
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, 
			String classifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) throws MDFLocalTypeChangeException{
		// Reuses are always changed and children are not preserved.
		return replaceClassifier(sourceElement, classifier, IMDFObjectCreatorReplaceClassifier.byStringClassifier(), reattachToParent, replacementToNewParent, true, false, null);
	}

			
	/**
	 * This method replaces a structural element (e.g. a component) by a new
	 * element (with other classifier)
	 *
	 * @param sourceElement
	 *            old structural element (e.g. Port or Component to modify)
	 * @param classifier
	 *            the type of the new structural element as Qualified Name
	 * @param reattachToParent          True if old element should be replaced by new one at the same
	 *                                  position in compositions; false if old element should be kept
	 *                                  in parent compositions
	 * @param replacementToNewParent	A map which maps  the children of the old object to the new object and the 
	 * 								relation name of the parent of the replacement and the new parent 
	 * @param handleReUses			Whether structural reuses of the source element 
	 * 								should be changed as well.
	 * @param preserveChildren 		Should the children of the source object be preserved?
	 * @return The {@link MDFObject} representing the newly created structural element.
	 * @throws MDFLocalTypeChangeException see docs of{@link #replaceClassifier(MDFObject, Object, IMDFObjectCreatorReplaceClassifier, boolean, Map, boolean, boolean, Map)}
	 * @deprecated method's usage is discouraged
	 */
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, 
			String classifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses,boolean preserveChildren) throws MDFLocalTypeChangeException {
		// The classifier string is resolved by the string-based creator, and no feature mapping is
		// applied.
		return replaceClassifier(sourceElement, classifier, IMDFObjectCreatorReplaceClassifier.byStringClassifier(), reattachToParent, replacementToNewParent, handleReUses,preserveChildren,null);
	}
	
	/**
	 * Writes one attribute value as described by the configuration.
	 */
	static interface IAttributeSetter {

		void setAttribute(ISetterConfiguration configuration);
		
	}
	
	/**
	 * Carries source, target, feature and value for one write. Callers fill it before passing it
	 * to a setter.
	 */
	static interface ISetterConfiguration{
		MDFObject getSource();
		MDFObject getTarget();
		MDFFeatureInfo getFeature();
		Object getValue();
		void setSource(MDFObject object);
		void setTarget(MDFObject object);
		void setFeature(MDFFeatureInfo feature);
		void setValue(Object value);
	}
	/**
	 * Sets a relation of the target object as described by the given configuration.
	 */
	static interface IRelationSetter {

		/**
		 * May throw MDFLocalTypeChangeException, which makes copyRelations stop and return an
		 * error.
		 */
		void setRelation(RelationSetterConfiguraiton configuration) throws MDFLocalTypeChangeException;
		
	}
	

	/**
	 * Delegates with class-based creation and no feature mapping.
	 */
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier, boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses, boolean preserveChildren) throws MDFLocalTypeChangeException {
		return replaceClassifier(sourceElement, theClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, replacementToNewParent, handleReUses, preserveChildren, null);
	}
	
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier, boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) throws MDFLocalTypeChangeException {
		return replaceClassifier(sourceElement, theClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, replacementToNewParent, true, false, null);
	}
	
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier, boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) throws MDFLocalTypeChangeException {
		return replaceClassifier(sourceElement, theClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, replacementToNewParent, true, false, featureInfosMapping);
	}
	
	/**
	 * No replacement map and no reuse handling; children are not preserved.
	 */
	public static MDFObject replaceClassifier(MDFObject elementToReplaceClassifier, Class<? extends MDFObject> targetClassifier, boolean reattachToParent) throws MDFLocalTypeChangeException {
		return replaceClassifier(elementToReplaceClassifier, targetClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, Collections.<MDFObject, Pair<String, MDFObject>>emptyMap(), false, false, null);
	}
	
	/**
	 * A null element, or a type the bridge cannot create, gives null; creation failures are only
	 * logged.
	 */
	public static MDFObject copyElement(MDFObject element) {
		MDFObject clone = null;
		if (element != null) {
			String classifier = element.mdfGetQualifiedType();

			IModelBridge<MDFObject, ?, ?, ?> bridge = (IModelBridge<MDFObject, ?, ?, ?>) element.mdfGetOutermostPackage().getBridge();
			try {
				clone = bridge.createMDFObjectByName(classifier);
			} catch (GModelBridgeException e) {
				Log.errorMessage("Could not create element of type {0}", classifier);
			}
			if(clone != null) {
				// The copy gets a new UUID and XMI id, so it never shares identity with the
				// source.
				clone.mdfSetUUID(UUIDFactory.createUUID());
				clone.mdfGenXmiId();
				MDFObjectUtil.copyAllPossibleAttributes(clone, element);
				copyAllPossibleRelations(clone, element, false);
			}
		}
		return clone;
	}

	public static IStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeObjects(survivingObject, deletedObject, null);
	}

	private static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, true);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus, boolean checkClassifier) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, checkClassifier, false);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus, boolean checkClassifier, boolean forceAttributeCopy) {
		MultiStatus status = multiStatus;

		// Callers may pass null to get a fresh status. Recursive merges pass the same instance on,
		// so every nested warning or cancel collects in one MultiStatus.
		if (status == null) {
			status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK, Messages.getString("MDFObjectUtil.merge.multiStatus.message"), null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// This is true when the two objects have different types, and a true value cancels the
		// merge. When checkClassifier is false it is cleared, so objects of different types can
		// still be merged.
		boolean checkSameClassifier = !MDFObjectUtil.getTypeClass(survivingObject).equals(MDFObjectUtil.getTypeClass(deletedObject));
		if (!checkClassifier) {
			checkSameClassifier = false;
		}

		// The merge only runs for two distinct objects. Merging an object with itself, or with one
		// of another type while the check is on, adds a CANCEL entry and leaves the model
		// unchanged.
		if (!checkSameClassifier && !survivingObject.equals(deletedObject)) {
			// Single-valued child ends are merged first, before attributes and relations are
			// copied and the deleted object is removed. Each recursive call always checks the type
			// and never forces attribute copies, whatever this caller passed.
			List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(MDFObjectUtil.getTypeClass(survivingObject));
			for (AssociationEnd associationEnd : childrensAssociationEnd) {
				int upper = associationEnd.getMultiplicity().getUpper();
				if (upper == 1) {
					MDFObject value1 = (MDFObject) survivingObject.mdfGetValue(associationEnd.getName());
					if (value1 != null) {
						MDFObject value2 = (MDFObject) deletedObject.mdfGetValue(associationEnd.getName());
						if (value2 != null) {
							if (!value1.equals(value2)) {
								status = mergeObjects(value1, value2, status);
							}
						}
					}
				}
			}
			copyAllPossibleAttributes(survivingObject, deletedObject, forceAttributeCopy);
			copyAllPossibleRelations(survivingObject, deletedObject, true, false, true);
			// The delete is skipped when the object is already removed, so it is never deleted
			// twice.
			if (!deletedObject.mdfIsRemoved()) {

				// If the object is protected, the delete fails and only a WARNING is added.
				// Attributes and relations already copied onto the surviving object stay in place,
				// so the merge is partial.
				try{
					deletedObject.mdfDeleteInContext();
				} catch (GIllegalModelAccessException imae) {

					String message = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", //$NON-NLS-1$
							imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
					Log.errorMessage(message, imae.getProtectedObjectInfo());
					MDFObject protectedObject = survivingObject.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());

					status.add(new ResultStatus(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", message, imae, protectedObject)); //$NON-NLS-1$
				}
			}
			return status;
		}

		status.add(new Status(IStatus.CANCEL, "vi.mdf.nodsl.modeling.legacy.util", //$NON-NLS-1$
				Messages.getString("MDFObjectUtil.mergeCancelled.message", survivingObject.getUUID(), deletedObject.getUUID()))); //$NON-NLS-1$

		return status;
	}

	public static IStatus mergeReusedObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeReusedObjects(survivingObject, deletedObject, null, true);
	}

	private static MultiStatus mergeReusedObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus, boolean checkClassifier) {
		try {
			// Objects that are not reuses of each other are merged the plain way, without disabled
			// sync containers or callbacks, and without forced attribute copies.
			if (!survivingObject.isReuseOf(deletedObject)) {
				return mergeObjects(survivingObject, deletedObject, multiStatus, checkClassifier);
			}

			MultiStatus status = multiStatus;

			if (status == null) {
				status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK, Messages.getString("MDFObjectUtil.merge.multiStatus.message"),//$NON-NLS-1$ //$NON-NLS-2$
						null);
			}

			// This is the same type rule as in mergeObjects: true means the types differ and the
			// merge is cancelled, unless checkClassifier is false.
			boolean checkSameClassifier = !MDFObjectUtil.getTypeClass(survivingObject).equals(MDFObjectUtil.getTypeClass(deletedObject));
			if (!checkClassifier) {
				checkSameClassifier = false;
			}

			if (!checkSameClassifier && !survivingObject.equals(deletedObject)) {

				// Container syncing and feature-change callbacks stay disabled for the whole
				// merge, including nested merges. Both are re-enabled when the try block exits,
				// even on an exception.
				try (MDFAutoCloseable disabledStructuredSyncCheck = ((IInternalMDFOutermostPackage) survivingObject.mdfGetOutermostPackage())
						.execWithDisabledSyncContainers();
						MDFAutoCloseable disabledModelChangeStrategies = ((IInternalMDFOutermostPackage) survivingObject.mdfGetOutermostPackage())
								.execWithDisabledFeatureChangeCallbacks();) {
					List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(MDFObjectUtil.getTypeClass(survivingObject));
					for (AssociationEnd associationEnd : childrensAssociationEnd) {
						int upper = associationEnd.getMultiplicity().getUpper();
						if (upper == 1) {
							Object value1 = survivingObject.mdfGetValue(associationEnd.getName());
							if (value1 instanceof MDFObject) {
								Object value2 = deletedObject.mdfGetValue(associationEnd.getName());
								if (value2 instanceof MDFObject) {
									if (!value1.equals(value2)) {
										status = mergeReusedObjects((MDFObject) value1, (MDFObject) value2, status, checkClassifier);
									}
								}
							}
						} else {
							Object value1 = survivingObject.mdfGetValue(associationEnd.getName());
							if (value1 instanceof Collection<?>) {
								Object value2 = deletedObject.mdfGetValue(associationEnd.getName());
								if (value2 instanceof Collection<?>) {
									// Both collections are copied before looping, because the
									// merges below change the live collections while iterating.
									for (Object object : new ArrayList<Object>((Collection<Object>) value1)) {
										for (Object object2 : new ArrayList<Object>((Collection<Object>) value2)) {
											// Elements removed by an earlier merge in this loop
											// are skipped. Every pair is compared, so the cost
											// grows with the product of the two sizes.
											if (object instanceof MDFObject && object2 instanceof MDFObject && !((MDFObject) object).mdfIsRemoved()
													&& !((MDFObject) object2).mdfIsRemoved()
													&& !object.equals(object2)) {
												boolean mdfIsMDFContainerRoot = ((MDFObject) object).mdfIsMDFContainerRoot();
												// Container roots that are reuses go through the
												// reuse merge again. Any other pair is merged only
												// when its composed UUIDs share both the version ID
												// and the local reuse sequence.
												if (mdfIsMDFContainerRoot && ((MDFObject) object).isReuseOf((MDFObject) object2)) {
													status = mergeReusedObjects((MDFObject) object, (MDFObject) object2, status, checkClassifier);
												} else {
													ComposedUUID parsedUUID1 = ComposedUUIDParser.parseComposedUUID(((MDFObject) object).getUUID());
													ComposedUUID parsedUUID2 = ComposedUUIDParser.parseComposedUUID(((MDFObject) object2).getUUID());
													if (Objects.equals(parsedUUID1.getVersionID(), parsedUUID2.getVersionID()) && Objects.equals(parsedUUID1.getLocalReuseSequence(), parsedUUID2.getLocalReuseSequence())) {
														status = mergeObjects((MDFObject) object, (MDFObject) object2, status, checkClassifier);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					copyAllPossibleAttributes(survivingObject, deletedObject);
					copyAllPossibleRelations(survivingObject, deletedObject, true, false, false);
					if (!deletedObject.mdfIsRemoved()) {
						try{
							deletedObject.mdfDeleteInContext();
						} catch (GIllegalModelAccessException imae) {
							
							String message = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", //$NON-NLS-1$
									imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
							Log.errorMessage(message, imae.getProtectedObjectInfo());
							MDFObject protectedObject = survivingObject.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());

							status.add(new ResultStatus(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", message, imae, protectedObject)); //$NON-NLS-1$
						}
					}
				}
				return status;
			}

			status.add(new Status(IStatus.CANCEL, "vi.mdf.nodsl.modeling.legacy.util", Messages.getString("MDFObjectUtil.mergeCancelled.message",//$NON-NLS-1$ //$NON-NLS-2$
					survivingObject.getUUID(), deletedObject.getUUID())));

			return status;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * This climbs composites up to the top-level element. An element with no composite is returned
	 * as it is.
	 */
	public static MDFObject getRootOfModel(MDFObject element) {
		MDFObject returnElement = element;
		MDFObject parent = element.refImmediateComposite();
		while (parent != null) {
			returnElement = parent;
			parent = returnElement.refImmediateComposite();
		}
		return returnElement;
	}

	public static MDFOutermostPackage getTemporaryOutermostPackage(MDFOutermostPackage outermost) {
		IMetamodelIdentifier metamodelIdentifier = outermost.getModelBridge().getMetamodelIdentifier();
		// The new bridge is created for the same metamodel as the given package. Its generic
		// extent is returned as a separate package from the one passed in.
		BundleContext bundleContext = FrameworkUtil.getBundle(MDFObjectUtil.class).getBundleContext();
		IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(bundleContext, metamodelIdentifier);

		// The bridge factory is released right after the bridge is created; only the bridge itself
		// is used afterwards.
		BridgeFactoryHelper.releaseBridgeFactory(bundleContext);
		return bridge.getGenericExtend();

	}

	/**
	 * Returns the set of dependent child mdf element (these which must be not be reused if their parent is reused)
	 * recursively
	 *
	 * @param parent :
	 *            The element from which on the method search for childs.
	 * @return Set<MDFObject> : the found childs.
	 */
	public static Set<MDFObject> getDependentChildrenRecursivly(MDFObject parent) {
		// A container root is left out together with its whole subtree, because recursion stops
		// there. The parent itself is never in the result.
		Set<MDFObject> result = new HashSet<>();

		for (MDFObject child : parent.mdfGetElementContents()) {
			if (!child.mdfIsMDFContainerRoot()) {
				result.add(child);
				result.addAll(getDependentChildrenRecursivly(child));
			}
		}

		return result;
	}

	/**
	 * The result has the same length and order as getEnumValues, holding the NLS name of each
	 * value.
	 */
	public static String[] getNLSEnumValues(EnumerationType enumType) {
		String[] values = getEnumValues(enumType);
		String[] nlsValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			nlsValues[i] = enumType.refNLSName(value);
		}
		return nlsValues;
	}

	public static Collection<Classifier> getAllSuperClasses(RefObject element) {

		Classifier metaClass = (Classifier) element.refMetaObject();

		return getAllSuperClasses(metaClass);
	}

	public static Collection<Classifier> getAllSuperClasses(Classifier classifier) {

		// The classifier itself is part of the result. Supertypes reached along several paths
		// appear once, but their branches are walked again each time.
		Set<Classifier> resultSet = new HashSet<Classifier>(50);
		getAllSuperClasses(resultSet, classifier);
		return resultSet;
	}

	public static Map<Classifier, Set<Classifier>> getAllSuperClasses(Collection<Classifier> classifier) {

		Map<Classifier, Set<Classifier>> resultSet = new HashMap<Classifier, Set<Classifier>>();

		for (Iterator<Classifier> iter = classifier.iterator(); iter.hasNext();) {
			Classifier clazz = iter.next();
			// The per-call set is thrown away; only the map is filled and returned, one entry per
			// classifier with its full closure.
			getAllSuperClasses(resultSet, new HashSet(), clazz);
		}

		return resultSet;
	}

	/**
	 * Memoized: each classifier's closure, itself included, is computed once and then reused by
	 * every subclass that reaches it.
	 */
	private static void getAllSuperClasses(Map<Classifier, Set<Classifier>> resultMap, Set<Classifier> results,
			Classifier classifier) {
		if (resultMap.containsKey(classifier)) {
			results.addAll(resultMap.get(classifier));
			return;
		}

		Set<Classifier> resultSet = new HashSet<Classifier>();
		resultSet.add(classifier);

		List<MofClass> supertypes = classifier.getSupertypes();
		for (MofClass superclass : supertypes) {
			getAllSuperClasses(resultMap, resultSet, superclass);
		}
		resultMap.put(classifier, resultSet);
		results.addAll(resultSet);

	}

	private static void getAllSuperClasses(Collection<Classifier> resultSet, Classifier classifier) {
		resultSet.add(classifier);

		List<MofClass> supertypes = classifier.getSupertypes();
		for (MofClass superclass : supertypes) {
			getAllSuperClasses(resultSet, superclass);
		}
	}

	public static Map<MDFObject, Set<String>> findOpenAssociationEnds(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects,
			MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		return findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter).getValue1();
	}

	private static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(
			MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage,
			IAssociationFilter filter) {
		return ExternalRelationsUtil.findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage,
				filter);
	}

	/**
	 * Example: "a.b.C" gives "C", and as a role name "a.b.C.r" gives "C.r". The result is null for
	 * null input, for no dot or a dot only at index 0, and for a role name with a single dot such
	 * as "C.r".
	 */
	public static String removePackagePrefix(String fullQuallifiedName, boolean isRoleName) {
		if (fullQuallifiedName != null) {
			int lastPoint = fullQuallifiedName.lastIndexOf('.');
			if (lastPoint > 0) {
				if (!isRoleName) {
					return fullQuallifiedName.substring(lastPoint + 1);
				} else {
					String className = fullQuallifiedName.substring(0, lastPoint);
					int indexPointBeforeClass = className.lastIndexOf('.');
					if (indexPointBeforeClass > 0) {
						return fullQuallifiedName.substring(indexPointBeforeClass + 1);
					}
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T_Result extends MDFObject> T_Result cloneForReusage(MDFOutermostPackage outermostPackage, T_Result mdfObject) {
		// A null result means nothing was cloned. Otherwise the first clone is cast to the
		// source's interface class.
		List<MDFObject> cloned = cloneForReusage(outermostPackage, Collections.singletonList((MDFObject) mdfObject));
		if (!cloned.isEmpty()) {
			Class<T_Result> resultType = (Class<T_Result>) mdfObject.mdfGetInterfaceClass();
			return resultType.cast(cloned.get(0));
		}
		return null;
	}

	/**
	 * Clones the {@link MDFObject}s for reusage using the default clone environment.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @return A list with the clones.
	 */
	public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects) {
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

	/**
	 * Clones the {@link MDFObject}s without setting the default marker on the clones.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @param copyExternalRelations Shall external relations be copied.
	 * @param copyContextAttributes Shall context attributes be copied.
	 * @param copyExternalRelationsIfTargetNeedsNoLock Shall external relations be copied whose target needs no lock.
	 */
	public static List<MDFObject> cloneForReusageWithoutSettingMarker(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects
		, boolean copyExternalRelations, boolean copyContextAttributes, boolean copyExternalRelationsIfTargetNeedsNoLock) {
		// Besides leaving the default marker unset, this variant also fills the open-associations
		// set and installs the default proxy relation callback.
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._copyContextAttributes = copyContextAttributes;
		cloneEnvironment._fillOpenAssociationsSet = true;
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
		cloneEnvironment._disableSetDefaultMarker = true;
		cloneEnvironment.setProxyRelationCallback(new DefaultProxyRelationCallback());
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

	/**
	 * Clones the {@link MDFObject}s and fills the open association set for the clones.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @param copyExternalRelations Shall external relations be copied.
	 * @param copyExternalRelationsIfTargetNeedsNoLock Shall external relations be copied whose target needs no lock.
	 */
	public static List<MDFObject> cloneForReusageWithFillingOpenAssociationsSet(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects
		, boolean copyExternalRelations, boolean copyExternalRelationsIfTargetNeedsNoLock) {
		// Context attributes keep the default environment's setting here.
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._fillOpenAssociationsSet = true;
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

	/**
	 * Clones the {@link MDFObject}s for reusage.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @param copyExternalRelations Shall external relations be copied.
	 * @param copyContextAttributes Shall context attributes be copied.
	 */
	public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects
		, boolean copyExternalRelations, boolean copyContextAttributes) {
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._copyContextAttributes = copyContextAttributes;
		cloneEnvironment._fillOpenAssociationsSet = true;
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

  static List<MDFObject> cloneForReusage(MDFOutermostPackage oPackage, List<MDFObject> objects,
      CloneEnvironment cloneEnvironment) {
    try {
      // Relations are not cloned per object here; innerClone clones them in one separate step
      // after all objects are cloned.
      cloneEnvironment._cloneRelations = false;
      IInternalMDFOutermostPackage internalOPackage = (IInternalMDFOutermostPackage)oPackage;
      // Rich-text reloading stays off for the whole clone and is turned back on when the resource
      // closes, also on an exception.
      try (MDFAutoCloseable x = internalOPackage.execWithDisabledReloadingOfRichTexts()) {
        if (!cloneEnvironment._disableSetDefaultMarker) {
          return innerClone(objects, cloneEnvironment);
        } else {
          // The nested resource closes before the outer one, so default-marker setting is turned
          // back on first.
          try (MDFAutoCloseable y = internalOPackage.execWithDisabledDefaultMarkerAttributeSetting()) {
            return innerClone(objects, cloneEnvironment);
          }
        }
      }
    } catch (Throwable thrown) {
      // passes exceptions from closing on without declaring them
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Nested entries are reduced before cloning so that the result can hold fewer entries than the
   * input; it has one clone per remaining entry, in the filtered collection's order.
   */
  private static List<MDFObject> innerClone(List<MDFObject> objects, CloneEnvironment cloneEnvironment) {
    Collection<MDFObject> filteredMDFObjects = getRootsOfDisjunctSubtreesAndDeleteChilds(objects);
    List<MDFObject> result = new ArrayList<>(filteredMDFObjects.size());
    MDFObject someClone = null;

    for (MDFObject mdfObject : filteredMDFObjects) {
      someClone = ((InternalMDFObject)mdfObject).mdfClone(cloneEnvironment).getClone();
      result.add(someClone);
    }

    // Relations are cloned once, after every clone exists, and through the last clone only. When
    // the filtered collection is empty nothing is cloned and this call is skipped.
    if (someClone != null) {
      ((InternalMDFObject)someClone).cloneRelations(cloneEnvironment);
    }

    return result;
  }

  static CloneEnvironment createDefaultCloneEnvironment(MDFOutermostPackage outermostPackage) {
    return CloneEnvironment.reuse(outermostPackage);
  }

  /**
   * Returns null when nothing was cloned. The clone is cast to the interface class of mdfObject.
   */
  public static <T_Result extends MDFObject> T_Result cloneForReusageWithExternalRelations(
      MDFOutermostPackage oPackage, T_Result mdfObject) {
    CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(oPackage);
    cloneEnvironment._copyExternalRelations = true;
    List<MDFObject> cloned = cloneForReusage(oPackage, Collections.<MDFObject>singletonList(mdfObject), cloneEnvironment);

    if (!cloned.isEmpty()) {
      Class<T_Result> resultType = (Class<T_Result>)mdfObject.mdfGetInterfaceClass();
      return resultType.cast(cloned.get(0));
    } else {
      return null;
    }
  }

  public static Set<Reference> getPossibleCompositeReferences(MDFObject child, MDFObject possibleParent) {
    // The runtime class of child is used, not its interface class.
    return getPossibleCompositeReferences(child.getClass(), possibleParent);
  }

  public static Set<Reference> getPossibleCompositeReferences(
      Class<? extends MDFObject> elementClass,
      MDFObject possibleParent) {
    Set<Reference> parentChildRelations = new HashSet<Reference>();
    List<Reference> compositeReferences = getAvailableChildrenReferences(possibleParent);

    // For collection-valued references the element type is compared. A reference qualifies when
    // its type is elementClass or a supertype of it.
    for (Reference reference : compositeReferences) {
      Class<?> clazz = possibleParent.mdfGetFeatureType(reference.getName());

      if (Collection.class.isAssignableFrom(clazz)) {
        clazz = possibleParent.mdfGetFeatureElementType(reference.getName());
      }

      boolean assignableFrom = clazz.isAssignableFrom(elementClass);

      if (assignableFrom) {
        parentChildRelations.add(reference);
      }
    }

    return parentChildRelations;
  }

  /**
   * With a null roleName, any matching reference is returned. The set is a HashSet, so with
   * several matches the choice is not specified. Returns null when nothing matches the role.
   */
  public static Reference getCompositReferenceFromParentToChild(MDFObject parent,
      Class<? extends MDFObject> elementClass, String roleName)
  {
    Set<Reference> references = getPossibleCompositeReferences(elementClass, parent);
    if (references.isEmpty()) {
      return null;
    }

    Reference reference = null;
    if (roleName != null) {
      for (Reference ref : references) {
        if (ref.getName().equals(roleName)) {
          reference = ref;
          break;
        }
      }
      if (reference == null) {
        return null;
      }
    } else {
      reference = references.iterator().next();
    }
    return reference;
  }

  /**
   * Counts as reused when the container type has more than one instance. An object without a
   * container is reused only through invisible reuse.
   */
  public static boolean isReUsed(MDFObject mdfObject) {
    if ((mdfObject instanceof GMDObject) && ((GMDObject)mdfObject).hasInvisibleReuse()) {
      return true;
    }

    MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();

    if (mdfContainer != null) {
      MContainerType<?> mdfContainerType = mdfContainer.mdfGetContainerType();

      if ((mdfContainerType != null) && mdfContainerType.mdfGetInstancesSize() > 1) {
        return true;
      }
    }

    return false;
  }

  /**
   * Looks at the parent container's type, not the object's own.
   */
  public static boolean isParentReUsed(MDFObject mdfObject) {
    MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();

    if (mdfContainer != null) {
      mdfContainer = mdfContainer.mdfGetParentContainer();

      if (mdfContainer != null) {
        MContainerType<?> mdfContainerType = mdfContainer.mdfGetContainerType();

        if (mdfContainerType != null) {
          return (mdfContainerType.mdfGetInstancesSize() > 1);
        }
      }
    }

    return false;
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject) {
    return getReUsesOfObject(mdfObject, true);
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf) {
    return getReUsesOfObject(mdfObject, includeSelf, false);
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf,
      boolean onlySameContext) {
    return getReUsesOfObject(mdfObject, includeSelf, onlySameContext, false);
  }

  public static Set<MDFObject> getReusesOfObjectConsideringAutoCheckout(MDFObject mdfObject,
      boolean includeSelf) {
    return getReusesOfObjectConsideringAutoCheckoutForNewChildren(mdfObject, includeSelf);
  }

  /**
   * Returns mdfObject, plus each object with the same object UUID in the other instances of its
   * container type, as long as the check-out condition holds for that instance. The result cannot
   * be modified.
   */
  public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForNewChildren(
      T_Result mdfObject, boolean includeSelf) {
    if (isReUsed(mdfObject) && hasContainerType(mdfObject)) {
      Set<T_Result> result = new HashSet<T_Result>();
      ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      MContainer<?> container = mdfObject.mdfGetMDFContainer();
      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      for (Object object : instances) {
        if (!(object instanceof MContainerInstance)) {
          continue;
        }
        if (!includeSelf && container.equals(object)) {
          continue;
        }
        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
        if (element != null && MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(container, instance)) {
          result.add((T_Result)mdfObject.getClass().cast(element));
        }
      }
      if (includeSelf) {
        result.add(mdfObject);
      }
      return Collections.unmodifiableSet(result);
    }
    if (includeSelf) {
      return Collections.singleton(mdfObject);
    }
    return Collections.emptySet();
  }

  /**
   * Same as the variant for new children, except that a container root counts only when the same
   * reused parent is checked out; its own check-out is not enough.
   */
  public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForDelete(
      T_Result mdfObject, boolean includeSelf) {
    if (isReUsed(mdfObject) && hasContainerType(mdfObject)) {
      Set<T_Result> result = new HashSet<T_Result>();
      ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      MContainer<?> container = mdfObject.mdfGetMDFContainer();
      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      for (Object object : instances) {
        if (!(object instanceof MContainerInstance)) {
          continue;
        }
        if (!includeSelf && container.equals(object)) {
          continue;
        }
        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
        if (element != null) {
          if (element.mdfIsMDFContainerRoot()) {
            // the root of a reused tree has to be checked-out (immediately or implicitly) for performing a reuse
            if (MDFContainerUtil.isSameReusedParentIsCheckedOut(container, instance)) {
              result.add((T_Result)mdfObject.getClass().cast(element));
            }
          } else {
            if (MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(container, instance)) {
              result.add((T_Result)mdfObject.getClass().cast(element));
            }
          }
        }
      }
      if (includeSelf) {
        result.add(mdfObject);
      }
      return Collections.unmodifiableSet(result);
    }
    if (includeSelf) {
      return Collections.singleton(mdfObject);
    }
    return Collections.emptySet();
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf,
      boolean onlySameContext, boolean sameContextAlsoForNonVersionObjects) {
    // Reuses are cast to the runtime class of mdfObject.
    Class<T_Result> interfaceToCastTo = (Class<T_Result>)mdfObject.getClass();
    return getReUsesOfObject(mdfObject, includeSelf, onlySameContext, sameContextAlsoForNonVersionObjects, interfaceToCastTo);
  }

  /**
   * Container roots are found as each instance's root. Other objects are found by their composed
   * UUID with the context set to each instance's UUID. The same ComposedUUID is overwritten on
   * every pass. The result is always a new modifiable set, with mdfObject in it when includeSelf
   * is set.
   */
  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf,
    boolean onlySameContext, boolean considerContextOfVersionObjectForNonVersionObjects, Class<T_Result> interfaceToCastTo) {
    Set<T_Result> result = new HashSet<T_Result>();

    if (includeSelf) {
      result.add(mdfObject);
    }

    if (isReUsed(mdfObject) && hasContainerType(mdfObject)) {
      MContainer<?> container = mdfObject.mdfGetMDFContainer();
      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      MDFOutermostPackage outermost = mdfObject.mdfGetOutermostPackage();
      ComposedUUID uuid = new ComposedUUID();
      if (!mdfObject.mdfIsMDFContainerRoot()) {
        uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      }

      for (Object object : instances) {
        if (!(object instanceof MContainerInstance<?>)) {
          continue;
        }

        // Skips the instance holding mdfObject itself; with includeSelf it was already added
        // above.
        if (!includeSelf && container.equals(object)) {
          continue;
        }

        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        MDFObject possibleReuse;
        if (mdfObject.mdfIsMDFContainerRoot()) {
          possibleReuse = instance.mdfGetRoot();
        } else {
          uuid.setContextUUID(instance.getUUID());
          possibleReuse = outermost.getElementByUUID(uuid.toString());
        }

        if (isReusePartOfExpectedContext(mdfObject, possibleReuse, onlySameContext,
          considerContextOfVersionObjectForNonVersionObjects)) {
          result.add(interfaceToCastTo.cast(possibleReuse));
        }
      }
      return result;
    } else {
      return result;
    }
  }

  /**
   * Finds the reuses of the given artifact that have the same path to a reuse of the given parent.
   *
   * @param artifact whose reuses are searched.
   * @param parent of the artifact.
   * @param parentReuseToUse the parent reuse to check the path against, or null to check against all reuses of the parent.
   * @return the matching reuses of the artifact.
   */
  public static Set<MDFObject> getReusesWithSameParentPath(MDFObject artifact, MDFObject parent,
      MDFObject parentReuseToUse) {
    if (parentReuseToUse != null) {
      return getReuseWithSameParentPathForGivenParentReuse(artifact, parent, parentReuseToUse);
    }

    Set<MDFObject> parentReuses = getReUsesOfObject(parent, false);
    // When artifact is parent, the reuses of parent are the answer.
    if (artifact == parent) {
      return parentReuses;
    }

    Set<MDFObject> result = new HashSet<MDFObject>();
    for (MDFObject contextReuse : getReUsesOfObject(artifact, false, true)) {
      for (MDFObject parentReuse : parentReuses) {
        if (isParent(parentReuse, contextReuse)) {
          if (hasSamePathToParent(artifact, parent, contextReuse, parentReuse, false)) {
            result.add(contextReuse);
            // Each reuse is added at most once; the search moves on to the next reuse after the
            // first matching parent reuse.
            break;
          }
        }
      }
    }
    return result;
  }

  private static <T extends MDFObject> boolean isReusePartOfExpectedContext(T mdfObject, MDFObject possibleReuse,
    boolean onlySameContext, boolean considerContextOfVersionObjectForNonVersionObjects) {

    if (possibleReuse != null) {
      // The context check only runs when onlySameContext is set. Without
      // considerContextOfVersionObjectForNonVersionObjects, non-root objects are accepted without
      // it. A null candidate is always rejected.
      if (!onlySameContext || (!considerContextOfVersionObjectForNonVersionObjects && !mdfObject.mdfIsMDFContainerRoot())
                             || isInSameContext(mdfObject, possibleReuse, considerContextOfVersionObjectForNonVersionObjects)) {
        return true;
      }
    }
    return false;
  }

  private static Set<MDFObject> getReuseWithSameParentPathForGivenParentReuse(MDFObject artifact, MDFObject parent, MDFObject parentReuseToUse) {
    if (artifact == parent) {
      return Collections.singleton(parentReuseToUse);
    }

    Set<MDFObject> result = new HashSet<MDFObject>();
    // A parentReuse from another outermost package is matched through the container type and
    // version IDs there, not through the local reuses of artifact.
    if (parentReuseToUse.mdfGetOutermostPackage() != parent.mdfGetOutermostPackage()) {
      MDFObject contextReuse = findMatchingReuseFromForeignParent(artifact, parent, parentReuseToUse);

      if (contextReuse != null) {
        result.add(contextReuse);
      }
    } else {
      for (MDFObject contextReuse : getReUsesOfObject(artifact, false, true)) {
        if (isParent(parentReuseToUse, contextReuse)) {
          if (hasSamePathToParent(artifact, parent, contextReuse, parentReuseToUse, false)) {
            result.add(contextReuse);
            break;
          }
        }
      }
    }

    return result;
  }

  private static MDFObject findMatchingReuseFromForeignParent(MDFObject artifactToCheck, MDFObject parent,
      MDFObject foreignParent) {
    // For roots, only instances with the artifact's local reuse sequence are tried. The first
    // instance whose path matches wins.
    MContainerType<?> containerType = foreignParent.mdfGetOutermostPackage()
      .getReusableContainerByUUID(artifactToCheck.mdfGetMDFContainer().mdfGetContainerType().getUUID());
    // the containerType might not exists in other context so there can't be any reuses in the other context
    if (containerType == null) {
      return null;
    }

    boolean isRoot = artifactToCheck.mdfIsMDFContainerRoot();
    int lrs = artifactToCheck.mdfGetMDFContainer().mdfGetLocalReuseSequence();
    for (MContainerInstance<?> instance : containerType.mdfGetInstances()) {
      if (isRoot && (instance.mdfGetLocalReuseSequence() != lrs)) {
        continue;
      }

      MDFObject object = isRoot ? instance.mdfGetRoot()
          : instance.mdfGetElementByTypeUUID(artifactToCheck.mdfGetTypeUUID());
      if (object != null && hasSamePathToParent(artifactToCheck, parent, object, foreignParent, true)) {
        return object;
      }
    }

    return null;
  }

  /**
   * Walks up the composite chains of artifact and reuse together until both reach parent and
   * parentReuse at the same time. Foreign reuses are matched by version ID, local ones by
   * isReuseOf. Returns false as soon as either chain ends or a step does not match.
   */
  public static boolean hasSamePathToParent(MDFObject artifact, MDFObject parent, MDFObject reuse, MDFObject parentReuse,
      boolean isForeignReuse) {
    if (artifact == parent && reuse == parentReuse) {
      return isForeignReuse ? Objects.equals(parent.mdfGetVersionID(), parentReuse.mdfGetVersionID()) : parent.isReuseOf(parentReuse);
    }
    MDFObject artifactImmediateComposite = artifact.refImmediateComposite();
    MDFObject reuseImmediateComposite = reuse.refImmediateComposite();

    if (artifactImmediateComposite != null && reuseImmediateComposite != null &&
        (isForeignReuse ? Objects.equals(artifactImmediateComposite.mdfGetVersionID(), reuseImmediateComposite.mdfGetVersionID())
       : artifactImmediateComposite.isReuseOf(reuseImmediateComposite))) {
      // Container roots also need an equal local reuse sequence, so two reuses of the same root at
      // one level are told apart.
      if (artifact.mdfIsMDFContainerRoot() && artifact.mdfGetMDFContainer().mdfGetLocalReuseSequence() != reuse
          .mdfGetMDFContainer().mdfGetLocalReuseSequence()) {
        return false;
      }

      return hasSamePathToParent(artifactImmediateComposite, parent, reuseImmediateComposite, parentReuse, isForeignReuse);
    }

    return false;
  }

  /**
   * The given uuid is changed: its revision is decremented, for example from 3 to 2. The result is
   * empty for a null or relative revision, for revision 0, or when no container exists for the
   * previous revision. Otherwise it holds everything contained in every instance of that
   * container.
   */
  public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermost, ComposedUUID uuid) {
    Set<MDFObject> result = new HashSet<MDFObject>();
    if (!uuid.isRevisionNullOrRelativeRevision() && !uuid.isRelativeRevision() && uuid.getRevisionAsNumber() > 0) {
      uuid.setRevision(String.valueOf(uuid.getRevisionAsNumber() - 1));
    } else {
      return result;
    }
    String versionID = uuid.getVersionID();

    MContainerType<?> rootContainerByUUID = outermost.getReusableContainerByUUID(versionID);
    if (rootContainerByUUID != null) {
      Collection<?> instances = rootContainerByUUID.mdfGetInstances();
      for (Object object : instances) {
        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        result.addAll(instance.mdfGetContained());
      }
    }

    return result;
  }

  public static Collection<MDFObject> getReusesByUUID(String uuid, MDFOutermostPackage outermostToSearchIn) {
    return getReusesByUUID(uuid, outermostToSearchIn, null);
  }

  /**
   * Container roots use each instance's local reuse sequence, other objects use -1. Without a
   * container type, a root finds nothing. A non-root is looked up directly, or else through
   * containerRootUuid when it is given.
   */
  public static Collection<MDFObject> getReusesByUUID(String uuid, MDFOutermostPackage outermostToSearchIn, String containerRootUuid) {
    Collection<MDFObject> result = new HashSet<>();
    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
    String versionID = composedUUID.getVersionID();
    MContainerType<?> rootContainerByUUID = outermostToSearchIn.getReusableContainerByUUID(versionID);
    boolean isContainerRoot = composedUUID.isRoot();

    if (rootContainerByUUID != null) {
      for (MContainerInstance<?> instance : rootContainerByUUID.mdfGetInstances()) {
        int lrs = instance.mdfGetLocalReuseSequence();
        String contextUuid = instance.getUUID();
        composedUUID.setLocalReuseSequence(isContainerRoot ? lrs : -1);
        composedUUID.setContextUUID(contextUuid);

        MDFObject reuse = outermostToSearchIn.getElementByUUID(composedUUID.toString());

        if (reuse != null) {
          result.add(reuse);
        }
      }
    } else if (!isContainerRoot) {
      MDFObject nvoByUuid = outermostToSearchIn.getElementByUUID(uuid);
      if (nvoByUuid != null) {
        return getReUsesOfObject(nvoByUuid, true, false, false, MDFObject.class);
      } else if (containerRootUuid != null) {
        ComposedUUID rootVersionId = ComposedUUIDParser.parseComposedUUID(containerRootUuid);
        result = outermostToSearchIn.getReusesByUUID(rootVersionId.getVersionID(), versionID);
      }
    }
    return result;
  }

  /**
   * @return any reuse in the current version context from the same rootVersion context denoted by given UUID
   */
  public static MDFObject getAnyReuseByRootUUID(String uuid, MDFOutermostPackage outermost, boolean allowSameUUID) {
    // Returns the first instance root. Unless allowSameUUID is set, a root with the given UUID is
    // skipped. Returns null when no container type exists.
    MContainerType<?> rootContainerByUUID = outermost.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(uuid));

    if (rootContainerByUUID != null) {
      for (MContainerInstance<?> instance : rootContainerByUUID.mdfGetInstances()) {
        MDFObject reuse = instance.mdfGetRoot();
        if (reuse != null && (allowSameUUID || !Objects.equals(uuid, reuse.getUUID()))) {
          return reuse;
        }
      }
    }
    return null;
  }

  /**
   * @return false if given mdf-object is not checked out.
   * @deprecated use {@code check of implemented interface directly }
   */
  @Deprecated
  public static boolean isCheckedOut(ICheckoutable object) {
    return object.isCheckedout();
  }

  /**
   * @return true if given mdf-object is not checked out.
   * @deprecated use {@code check of implemented interface directly }
   */
  @Deprecated
  public static boolean isCheckedIn(ICheckoutable object) {
    return !isCheckedOut(object);
  }

  public static boolean isNewObject(RefObject object) {
    return isNewObject(object.getXMIID());
  }

	/**
	 * checks if the element for the given id is a new object or not
	 * @param xmiId the id to parse
	 * @return true if element has a new UUID
	 */
	public static boolean isNewObject(String xmiId) {
		// True when the first character is a letter. An empty string throws
		// StringIndexOutOfBoundsException and null throws NullPointerException.
		return Character.isLetter( xmiId.charAt(0) );
	}

	/**
	 * checks whether the given refobject is locked by a user other than the current one
	 */
	public static boolean isLockedByOtherUser(RefObject elementToDelete) {
		// A null element counts as not locked by another user.
		if (elementToDelete != null && elementToDelete.refIsLockedByAnyUser() && !elementToDelete.refIsLockedByCurrentUser()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the BEs are in the same Relation Context
	 */
	public static boolean isInSameContext(MDFObject first, MDFObject second) {
		return isInSameContext(first, second, false);
	}

	/**
	 * Returns whether the BEs are in the same Relation Context
	 */
	public static boolean isInSameContext(MDFObject first, MDFObject second, boolean considerContextOfVersionObjectRoot) {
		// Container roots, or callers asking for the version-root context, are compared through
		// their parent containers. All other elements are compared by their own containers.
		if (considerContextOfVersionObjectRoot || first.mdfIsMDFContainerRoot() || second.mdfIsMDFContainerRoot()) {
			MContainer<?> erstesContainer = first.mdfGetMDFContainer();
			if (erstesContainer != null) {
				MContainer<?> erstesContainerParent = erstesContainer.mdfGetParentContainer();
				if (erstesContainerParent != null) {
					MContainer<?> zweitesContainer = second.mdfGetMDFContainer();
					if (zweitesContainer != null) {
						// Containers with different local reuse sequences are never in the same
						// context.
						if (zweitesContainer.mdfGetLocalReuseSequence() != erstesContainer.mdfGetLocalReuseSequence()) {
							return false;
						}
						MContainer<?> zweitesContainerParent = zweitesContainer.mdfGetParentContainer();
						// Containers under the very same parent container yield false. Only
						// distinct parents of an equal container type count as the same context.
						if (erstesContainerParent.equals(zweitesContainerParent)) {
							return false;
						} else if (zweitesContainerParent != null) {
							MContainerType<?> erstesContainerParentContainerType = erstesContainerParent.mdfGetContainerType();
							if (erstesContainerParentContainerType != null) {
								return erstesContainerParentContainerType.equals(zweitesContainerParent.mdfGetContainerType());
							}
						}
					}
				}
			}
			// Any missing container or parent along the way yields false.
			return false;
		} else {
			return nvoIsInSameContext(first, second);
		}

	}

	/**
	 * Returns whether the BEs are in the same Relation Context
	 */
	private static boolean nvoIsInSameContext(MDFObject first, MDFObject second) {
		MContainer<?> firstContainer = first.mdfGetMDFContainer();
		if (firstContainer != null) {
			MContainer<?> secondContainer = second.mdfGetMDFContainer();
			if (secondContainer != null) {
				// Identity check: the same container yields false, while two distinct containers
				// of an equal type yield true.
				if (firstContainer != secondContainer && Objects.equals(firstContainer.mdfGetContainerType(), secondContainer.mdfGetContainerType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * removes the version info from the given uuid and returns the uuid without revision info and and local reuse sequence
	 * @param uuid the uuid to handle
	 * @return the uuid without version info
	 */
	public static String getVersionLessUUID(String uuid) {
		try {
			return ComposedUUIDParser.extractVersionLessUUIDWithoutLRS(uuid);
		} catch (Exception e) {
			// On a parse failure the input is returned unchanged, so callers cannot tell a failure
			// from a UUID that had no version info.
			Log.logException("exception by parsing of uuid {1}: {0}", e, new Object[] { uuid });
			return uuid;
		}
	}

	/**
	 * returns the MDFObject by a version-less uuid. If it is not found directly, it is looked up by its object uuid
	 * in the reused container of the context uuid.
	 * @param repository the repository to search
	 * @param uuid the uuid to look for (without version info)
	 * @return the found element or null if not found
	 */
	public static MDFObject getObjectByVersionLessUUID(MDFOutermostPackage repository, String uuid) {
		MDFObject mdfObject = repository.getElementByUUID(uuid);
		if (mdfObject == null) {
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			// Fallback lookup: the context part picks the reused container, and the object part
			// picks the element inside it.
			MContainerInstance<?> container = repository.getReusedContainerByUUID(composedUUID.getContextUUID());
			if(container != null){
				mdfObject = container.mdfGetElementByTypeUUID(composedUUID.getObjectUUID());
			}
		}
		return mdfObject;
	}
	
	public static void createNewUUIDs(MDFOutermostPackage repository, boolean updateType) {
		// The snapshot keeps the loop apart from the removing and re-adding done on the repository
		// for each type.
		Collection<MContainerType<?>> reusableContainer = new ArrayList<>(repository.getReusableContainer());
		createNewUUIDsForGivenContainerTypes(repository, reusableContainer, updateType);
	}

	public static void createNewUUIDsForGivenContainerTypes(MDFOutermostPackage repository, Collection<MContainerType<?>> reusableContainer, boolean updateType) {
		for( MContainerType<?> reusableContainerType : reusableContainer ) {
			// Removed before its UUID changes and added back afterwards, so the repository holds
			// it only under the new UUID.
			repository.removeReusableContainer( reusableContainerType );
			// Branch and revision are cleared, so the new UUID carries no version info.
			reusableContainerType.mdfSetBranch(null);
			reusableContainerType.mdfSetRevision(null);
			reusableContainerType.mdfUpdateUUIDForContainerType(UUIDFactory.createUUID(), true, updateType);
			repository.addReusableContainer( reusableContainerType );
			// The snapshot is needed because setUUIDForContainer removes and re-adds each instance
			// on the repository.
			Collection<MContainerInstance<?>> modelContainer = new ArrayList<>(reusableContainerType.mdfGetInstances());
			for( MContainerInstance<?> reusedContainer : modelContainer ) {
				setUUIDForContainer( repository, reusedContainer, UUIDFactory.createUUID(), true);
			}
		}
	}

	/**
	 * Creates new UUIDs for the specified container types and additionally update
	 * the Branch-/Revision-information but not the Root-objects
	 *
	 * Necessary for copying a subtree of a given ContainerType 
	 */
	public static void createNewUUIDsForGivenContainerTypesWithBranchAndRevision(MDFOutermostPackage repository, Collection<MContainerType<?>> reusableContainer, boolean updateType) {
		for (MContainerType<?> reusableContainerType : reusableContainer) {
			repository.removeReusableContainer(reusableContainerType);
			String uuid = UUIDFactory.createUUID();
			// The fresh UUID also becomes the type's branch below, and "0" matches the revision
			// set below, so the type and its root UUID stay in step.
			ComposedUUID rootUUID = new ComposedUUID(uuid, UUIDFactory.createUUID(), false, "0", uuid, 0);
			reusableContainerType.mdfSetBranch(uuid);
			reusableContainerType.mdfSetRevision("0");
			reusableContainerType.mdfUpdateUUIDForContainerType(rootUUID.toString(), true, updateType);
			repository.addReusableContainer(reusableContainerType);
			Collection<MContainerInstance<?>> modelContainer = new ArrayList<>(reusableContainerType.mdfGetInstances());
			for (MContainerInstance<?> reusedContainer : modelContainer) {
				setUUIDForContainer(repository, reusedContainer, UUIDFactory.createUUID(), true);
			}
		}
	}

	/**
	 * Creates new UUIDs for the container type and the container instances without upgrading the revision UUIDs
	 */
	public static void createNewUUIDsKeepingRevision(MDFOutermostPackage repository){
		Collection<MContainerType<?>> reusableContainer = new ArrayList<>(repository.getReusableContainer());
		createNewUUIDsForGivenContainerTypesKeepingRevision(repository, reusableContainer);
	}


	/**
	 * Creates new UUIDs for the container type and the container instances without upgrading the revision UUIDs
	 */
	public static void createNewUUIDsForGivenContainerTypesKeepingRevision(MDFOutermostPackage repository, Collection<MContainerType<?>> reusableContainer) {
		MDFObjectMappedUUIDCreator uuidMapper = new MDFObjectMappedUUIDCreator();
		uuidMapper.createNewUUIDsForGivenContainerTypesKeepingRevision(repository, reusableContainer);
	}

	@SuppressWarnings("deprecation")
	public static void setUUIDForContainer( MDFOutermostPackage repository, MContainerInstance<?> modelContainer, String newUUID, boolean updateType) {
		// Unregistered before the UUID change and registered again afterwards, so the repository
		// lookup uses the new UUID.
		repository.removeReusedContainer( modelContainer );
		
		modelContainer.setUUID( newUUID );
		repository.addReusedContainer( modelContainer );
		Collection<MDFObject> contained = modelContainer.mdfGetContained();
		// Every contained element must be an InternalMDFObject; each one rebuilds its UUID from
		// the container's new one.
		for( MDFObject mdfObject : contained ) {
			((InternalMDFObject)mdfObject).mdfUpdateUUIDForContainer(updateType);
		}
	}

	/**
	 * Walks the composite tree and returns only the mismatches below container roots. Because pop
	 * takes from the head and add appends to the tail, children are visited breadth-first.
	 */
	public static List<String> checkConsistencyOfUUIDs(MDFObject root) {
		Deque<MDFObject> toCheck = new ArrayDeque<>();
		toCheck.push(root);
		List<String> foundErrors = new ArrayList<>();
		while (!toCheck.isEmpty()) {
			MDFObject currentToCheck = toCheck.pop();
			ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(currentToCheck.getUUID());
			if (parseComposedUUID.isRoot()) {
				if (parseComposedUUID.isRelativeRevision()) {
					if (!currentToCheck.refIsNewObject()) {
						// For root elements this finding is only logged and not added to the
						// returned list.
						Log.errorMessage("Element with relative Revision but no new flag, Class: {0}, UUID: {1}", 
								new Object[] { currentToCheck.refGetType(), parseComposedUUID.toString() });
					}
				}
			} else {
				// Non-root elements must have a container, or this throws NullPointerException.
				Object rootOfContainer = currentToCheck.mdfGetMDFContainer().mdfGetRoot();
				if (rootOfContainer == null) {
					// A container without a root is only logged and not returned.
					Log.errorMessage("UUID", new Object[] { currentToCheck, parseComposedUUID.toString() });
				} else if (rootOfContainer instanceof MDFObject) {
					ComposedUUID rootUUID = ComposedUUIDParser.parseComposedUUID(((MDFObject) rootOfContainer).getUUID());
					
					// Context, revision and branch are checked in that order, and only the first
					// mismatch per element is reported. A null part on the root's side skips that
					// check.
					if (rootUUID.getContextUUID() != null && !rootUUID.getContextUUID().equals(parseComposedUUID.getContextUUID())) {
						String consistencyText = MessageFormat.format("Context UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", currentToCheck.refGetType(), parseComposedUUID, rootUUID);
						Log.errorMessage(consistencyText, new Object[0]);
						foundErrors.add(consistencyText);
					} else if (rootUUID.getRevision() != null && !rootUUID.getRevision().equals(parseComposedUUID.getRevision())) {
						String consistencyText = MessageFormat.format("Revision UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", currentToCheck.refGetType(), parseComposedUUID, rootUUID);
						Log.errorMessage(consistencyText, new Object[0]);
						foundErrors.add(consistencyText);
					} else if (rootUUID.getBranchUUID() != null && !rootUUID.getBranchUUID().equals(parseComposedUUID.getBranchUUID())) {
						String consistencyText = MessageFormat.format("Branch not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", currentToCheck.refGetType(), parseComposedUUID, rootUUID);
						Log.errorMessage(consistencyText, new Object[0]);
						foundErrors.add(consistencyText);
					}
					if (parseComposedUUID.isRelativeRevision()) {
						if (!currentToCheck.refIsNewObject()) {
							String consistencyText = MessageFormat.format("Element with relative Revision but no new flag, Class: {0}, UUID: {1}, UUID of Root: {2}", 
									currentToCheck.refGetType(), parseComposedUUID, rootUUID);
							Log.errorMessage(consistencyText, new Object[0]);
							foundErrors.add(consistencyText);
						}
					}
					MDFObject nearestVersionParent = getNearestVersionElementParent(currentToCheck);
					if (nearestVersionParent == null) {
						String consistencyText = MessageFormat.format("Non-version element is not contained inside a version element, uuid: {0}", parseComposedUUID);
						Log.errorMessage(consistencyText, new Object[0]);
						foundErrors.add(consistencyText);
					} else if (nearestVersionParent != rootOfContainer) {
						String consistencyText = MessageFormat.format("Non-Version Element not contained inside its Version Element, non-version uuid: {0}, version element uuid: {1}, contained version element: {2} ",
								parseComposedUUID, rootUUID, nearestVersionParent.getUUID());
						Log.errorMessage(consistencyText, new Object[0]);
						foundErrors.add(consistencyText);
					}
					
				}
			}
			// Only composite children are followed, so referenced but not owned elements are not
			// checked.
			Iterable<MDFReference> refs = currentToCheck.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET);
			for (MDFReference reference : refs) {
				Iterator<MDFObject> iterator = reference.iterator();
				while (iterator.hasNext()) {
					MDFObject mdfObject = iterator.next();
					toCheck.add(mdfObject);
				}
			}
		}
		
		return foundErrors;
	}

	/**
	 * get the next parents in the tree that is a version element (uuid has root)
	 */
	private static MDFObject getNearestVersionElementParent(MDFObject currentToCheck) {
		// The search starts at the parent, so the element itself is never returned even when it is
		// a root.
		MDFObject parentToCheck = currentToCheck.refImmediateComposite();
		while (parentToCheck != null) {
			if (ComposedUUIDParser.extractIsRoot(parentToCheck.getUUID())) {
				return parentToCheck;
			}
			parentToCheck = parentToCheck.refImmediateComposite();
		}
		return null;
	}

	/**
	 * checks if the composite relation at this reference is with source or reversly with target of reference
	 * @param sourceObject
	 * @param relationKey
	 * @return true, if reference points to an composite relation
	 */
	public static boolean isOppositeCompositeRelation(MDFObject sourceObject, String relationKey) {
		MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(relationKey);
		return relationInfo.isToTargetIsComposite();
	}

	/**
	 * checks if target is ordered
	 */
	public static boolean isReferenceOrdered(MDFObject sourceObject, String relationKey) {
		Reference referenceByName = MDFObjectUtil.getReferenceByName(sourceObject, relationKey);
		return referenceByName.getMultiplicity().isOrdered();
	}
	
	/**
	 * checks if the composite relation at this reference is with target or reversly with source of reference
	 * @param sourceObject
	 * @param relationKey
	 * @return true, if reference points to an composite relation
	 */
	public static boolean isCompositeRelation(MDFObject sourceObject, String relationKey) {
		MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(relationKey);
		return relationInfo.isToSourceIsComposite();
	}
	

	/**
	 * checks if the composite relation at this reference is a composite or reverse composite relation
	 * @param sourceObject
	 * @param relationKey
	 * @return true, if the relation is of type composite or opposite composite
	 */
	public static boolean isCompositeOrOppositeCompositeRelation(MDFObject sourceObject, String relationKey) {
		MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(relationKey);
		if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite()) {
			return true;
		}
		return false;
	}

	/**
	 * Compose UUID of new Object using the local container uuid and the None-Root UUID of the new created object with the reusesequenz set
	 * @param container the container of the new object
	 * @param isRoot 
	 * @param objectRelativeUUID
	 * @return the composed uuid
	 */
	public static String composeUUID(MContainer<?> container, boolean isRoot, String objectRelativeUUID) {
		// Only container instances provide a context UUID. For a container type it stays null.
		String contextUUID = container instanceof MContainerInstance<?>? container.getUUID(): null;
		MContainerType<?> mdfGetContainerType = container.mdfGetContainerType();
		String revision = mdfGetContainerType == null? null: mdfGetContainerType.mdfGetRevision();
		String branchUUID = mdfGetContainerType == null? null: mdfGetContainerType.mdfGetBranch();
		
		// The local reuse sequence is encoded only for roots; non-roots always get 0.
		return ComposedUUIDParser.composeUUID(contextUUID, isRoot, objectRelativeUUID, revision, branchUUID, isRoot? container.mdfGetLocalReuseSequence(): 0);
	}

	/**
	 * converts a given date to a database parseable String
	 */
	public synchronized final static String convertToString(final Date date)
	{
		if (date == null)
		{
			return null;
		}
		else
		{
			return DATE_TIME_FORMATTER.get().format(date);
		}
	}

	/**
	 * parses a given database-date to a Java-Date object
	 */
	public final static Date convertToDate(final String date)
	{
		// Null or empty input yields null, not the epoch fallback.
		if ((date == null) || (date.isEmpty() == true))
		{
			return null;
		}
		else
		{
			try
			{
				// Tries the strict UTC layout first. Its NumberFormatException or
				// StringIndexOutOfBoundsException on short input is caught here as well.
				return parseDate(date);
			}
			catch (Exception exception)
			{
				try
				{
					return DATE_TIME_FORMATTER.get().parse(date);
				}
				catch (ParseException formatFailure)
				{
					try
					{
						return DATE_TIME_FORMATTER_OLD_DATE.get().parse(date);
					}
					catch (ParseException oldDateFailure)
					{
						try
						{
							return DATE_TIME_FORMATTER_OLD_DATE2.get().parse(date);
						}
						catch (ParseException oldDate2Failure)
						{
							// Unparseable text yields the epoch (time 0), which create() turns
							// into null.
							return new Date(0);
						}
					}
				}
			}
		}
	}
	
	public static SimpleDate create(String dateValue) {
		Date value = convertToDate(dateValue);
		if (value == null) {
			return null;
		} else if (value.getTime() == 0) {
			return null;
		} else {
			return new SimpleDate(value.getTime());
		}
	}

	/**
	 * Expects yyyy?MM?dd?HH?mm?ss?millis followed by a blank and "+0000". Separators at positions
	 * 4, 7, 10, 13, 16 and 19 are not checked.
	 */
	private final static Date parseDate(final String date) throws ParseException
	{
		final int indexMonth = 5;
		final int indexDay = 8;
		final int indexHour = 11;
		final int indexMinute = 14;
		final int indexSecond = 17;
		final int indexMillisecond = 20;
		
		int year = Integer.parseInt(date.substring(0, 4));
		// Calendar months are zero-based, so "01" becomes 0.
		int month = Integer.parseInt(date.substring(indexMonth, indexMonth + 2)) - 1;
		int day = Integer.parseInt(date.substring(indexDay, indexDay + 2));
		int hours24 = Integer.parseInt(date.substring(indexHour, indexHour + 2));
		int minutes = Integer.parseInt(date.substring(indexMinute, indexMinute + 2));
		int seconds = Integer.parseInt(date.substring(indexSecond, indexSecond + 2));
		
		int posBlank = date.indexOf(' ', indexMillisecond);
		
		// indexOf returns -1 when no blank follows position 20. A blank exactly at 20 passes here
		// but gives an empty millis string, which throws NumberFormatException.
		if(posBlank < indexMillisecond)
		{
			throw new ParseException(date, indexMillisecond);
		}
		
		// The digits are read as a plain integer, so ".5" gives 5 ms, not 500. Since the calendar
		// is lenient by default, 1500 carries over as 1.5 s.
		int millis = Integer.parseInt(date.substring(indexMillisecond, posBlank));
		
		
		// Only the "+0000" offset is accepted. Any other suffix is rejected.
		if ("+0000".equals(date.substring(posBlank + 1)) == false) 
		{
			throw new ParseException(date, posBlank);
		}

		GregorianCalendar gc = getCalendar();
		// The calendar may be a shared cached instance, so clear() drops leftover fields. This is
		// also why millis can be skipped when 0.
		gc.clear();
		// The zone is set on every call because a reused calendar may carry another zone.
		gc.setTimeZone(TIMEZONE_UTC);
		gc.set(year, month, day, hours24, minutes, seconds);
		if (millis > 0) {
			gc.set(Calendar.MILLISECOND, millis);
		}
		return gc.getTime();	
	}
	
	@SuppressWarnings("unchecked")
	private static GregorianCalendar getCalendar() {
		// When the cache is registered, the same calendar object is returned on every call.
		// Without the cache, a new one is created each time.
		Ref<Object> ref = (Ref<Object>) TempCacheRegistry.getInstance().getCache("calendarCache");
		if (ref != null) {
			Object value = ref.getValue();
			if (value == null) {
				value = new GregorianCalendar();
				ref.setValue(value);
			}
			return (GregorianCalendar) value;
		} else {
			return new GregorianCalendar();
		}
	}

	public static Date convertFromISO8601String(String dateString) {
		if (dateString != null && !dateString.isEmpty()) {
			try {
				// Text with an offset or zone keeps it. Text without one fails here and is read in
				// the system default zone below.
				ZonedDateTime zonedDate =  ZonedDateTime.parse(dateString, DateTimeFormatter.ISO_DATE_TIME);
				return Date.from(zonedDate.toInstant());
			} catch (DateTimeParseException e) {
				try {
					LocalDateTime localDateTime = LocalDateTime.parse(dateString, DateTimeFormatter.ISO_DATE_TIME);
					return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
				} catch (DateTimeParseException e2) {
					Log.printInfoText("{0} is not ISO8601 conform.", new Object[] { dateString });
					return null;
				}
				
			}
		}
		return null;
	}

	/**
	 * tries to get the index of the child in the composite list of its parent
	 * returns -1 if there is no parent, or this is no entry in the parent list
	 * @param child
	 * @return -1 if there is no parent, or this is no entry in the parent list
	 */
	public static int getIndexOfChildInParentCompositeRelation(MDFObject child) {
		MDFObject parent = child.refImmediateComposite();
		if (parent != null) {
			Object value = parent.mdfGetValue(child.mdfGetImmediateCompositeAttribute());
			// A single-valued composite attribute gives -1, the same as having no parent.
			if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<MDFObject> list = (List<MDFObject>)value;
				return list.indexOf(child);
			}
		}
		return -1;
	}

	/**
	 * filter elements to remove multiple occurrences of reused container 
	 */
	public static <T extends MDFObject> Set<T> filterMultipleReusesFromCollection(Collection<T> collectionToFilter) {
		// Keeps only the first element met for each container type. The result is a HashSet, so
		// the input order is lost.
		Set<T> filteredElements = new HashSet<>();
		
		Set<MContainerType<?>> allreadyUsedContainerTypes = new HashSet<>();
		for (T mdfObject : collectionToFilter) {
			// Each element must have a container, or this throws NullPointerException.
			MContainerType<?> mdfGetContainerType = mdfObject.mdfGetMDFContainer().mdfGetContainerType();
			boolean isNew = allreadyUsedContainerTypes.add(mdfGetContainerType);
			if (isNew) {
				filteredElements.add(mdfObject);
			}
		}
		return filteredElements;
	}

	/**
	 * returns the MDFObject by a given uuid. <br>
	 * DOES NOT clear the revision and branch but return the one given
	 * @param uuid the uuid to look for
	 * @param outermostPackage the repository to search
	 * @return the found element or null if not found
	 */
	public static MDFObject getMDFObjectByContainerAndTypeUUID(String uuid, MDFOutermostPackage outermostPackage) {
		MDFObject resultMDFObject = outermostPackage.getElementByUUID(uuid);
		if (resultMDFObject == null) {
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			MContainerInstance<?> containerInstance = outermostPackage.getReusedContainerByUUID(composedUUID.getContextUUID());
			if (containerInstance != null) {
				Collection<MDFObject> contained = containerInstance.mdfGetContained();
				// Matches on the object UUID alone, ignoring revision and branch, and takes the
				// first hit.
				if (composedUUID.getObjectUUID() != null) {
					for (Iterator<MDFObject> iterator = contained.iterator(); iterator.hasNext();) {
						MDFObject mdfObject = iterator.next();
						ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
						if (composedUUID.getObjectUUID().equals(parseComposedUUID.getObjectUUID())) {
							resultMDFObject = mdfObject;
							break;
						}
					}
				}
			}
		}
		return resultMDFObject;
	}

	/**
	 * registers the calculated branch name for the given artifact and morphs it to its own branch,
	 * using "0" as revision if it has none yet
	 * 
	 * @param artifact for which the initial version must be created
	 * @return Status
	 */
	public final static IStatus createInitialRevisionAndVariant(MDFObject artifact){
		IStatus status = checkArtifactForInitialRevisionAndVariant(artifact);
		if (!status.isOK()){
			// On a warning, the UUIDs of all elements in the artifact's container are rebuilt, but
			// the non-OK status is still returned. Other failures return without changes.
			if (status.getSeverity() == IStatus.WARNING){
				// create new uuid in container
				for (MDFObject contained : artifact.mdfGetMDFContainer().mdfGetContained()) {
					((InternalMDFObject) contained).mdfUpdateUUIDForContainer();
				}
			}
			return status;	
		}
		
		String branchName = CheckoutBranchNameProviderServiceLocator.getCheckoutBranchNameProviderService().calculateBranchName(artifact);
		
		MDFObject parent = artifact.refImmediateComposite();
		
		// A new artifact whose calculated name is "-" takes its parent's branch name, if that name
		// is known and is not "-".
		if (parent != null && "-".equals(branchName) && artifact.refIsNewObject()) {
			String parentBranch = parent.mdfGetBranch();
			if (parentBranch != null) {
				String parentBranchName = (String) artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(parentBranch);
				if (parentBranchName != null && !"-".equals(parentBranchName)) {
					branchName = parentBranchName;
				}
			}
		}
		
		String uuid = artifact.getUUID();
		// The branch id is the object part of the artifact's own UUID.
		String branch = ComposedUUIDParser.extractObjectUUID(uuid);
		artifact.mdfGetOutermostPackage().addBranchUuid2Name(branch , branchName);

		artifact.mdfMorphToRevisionBranch( (revision) -> {
			// An existing revision is kept. A null or empty one becomes "0".
			if (StringUtil.isNullOrEmpty(revision)) {
				return "0";
			} else {
				return revision;
			}
		}, branch , true, false);
		return Status.OK_STATUS;
	}

	private static IStatus checkArtifactForInitialRevisionAndVariant(final MDFObject artifact)
	{
		if(artifact != null && artifact.getUUID() != null)
		{
			if(!artifact.mdfIsMDFContainerRoot())
				return Status.CANCEL_STATUS;
			
			final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
			
			if(parsedUUID.getRevision() == null || parsedUUID.getRevision().isEmpty() ||
					parsedUUID.getBranchUUID() == null)
				return Status.OK_STATUS;
			else
				return new Status(IStatus.WARNING, "unknown", "initial branch and revision existing");
		}
		else
		{
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Collects every descendant that is a context freezing point. Checkout status is not tested
	 * here; the caller filters on it.
	 */
	private static List<MDFObject> getCheckedOutContextFreezingPointChildren(final MDFObject parent)
	{
		final List<MDFObject> children = new ArrayList<>();
		getAllChildrenRecursive(parent, children);
		
		final List<MDFObject> contextFreezingPointChildren = new ArrayList<>();
		for (final MDFObject mdfObject : children)
		{
			if(mdfObject.mdfIsContextFreezingPoint())
			{
				contextFreezingPointChildren.add(mdfObject);
			}
		}
		return contextFreezingPointChildren;
	}

	public static MDFObject getContextFreezingPointParent(final MDFObject child)
	{
		// The search starts at the immediate composite, so child itself is never returned. The
		// result is null when no ancestor is a freezing point.
		for(MDFObject parent = child.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite())
		{
			if(parent.mdfIsContextFreezingPoint())
				return parent;
		}
		return null;
	}

	public static void setChildrenContextFreezingPoint(final MDFObject parent, final boolean isContextFreezingPoint)
	{
		final List<MDFObject> contextFreezingPointChildren = getCheckedOutContextFreezingPointChildren(parent);
		for (final MDFObject contextFreezingPointChild : contextFreezingPointChildren)
		{
			if(contextFreezingPointChild.mdfIsCheckedOut())
			{
				contextFreezingPointChild.mdfSetContextFreezingPoint(isContextFreezingPoint);
			}
		}
	}
	
	/**
	 * An object that is not checked out cannot change a freezing-point attribute. Otherwise the
	 * nearest freezing-point ancestor's checkout status decides. Without such an ancestor, the
	 * object's own status decides.
	 */
	public static boolean areContextAttributeChangeable(final MDFObject mdfObject, final String attribute)
	{
		if(mdfObject.mdfIsContextFreezingPointAttribute(attribute) && !mdfObject.mdfIsCheckedOut())
			return false;

		final MDFObject contextFreezingPointParent = getContextFreezingPointParent(mdfObject);
		
		if(contextFreezingPointParent != null)
			return contextFreezingPointParent.mdfIsCheckedOut();
		else
			return mdfObject.mdfIsCheckedOut();
	}
	
	public static void releaseObjectFromReuses(final MDFObject mdfObject, final boolean handleChildContainers)
	{
		// The undo status flag is widened with 32 only for this call. The saved value is put back
		// in the finally block, so the early return and any exception leave the package flag as it
		// was.
		final int objectStatusFlagConsideredForUndo = ((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getObjectStatusFlagConsideredForUndo();
		((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).addObjectStatusFlagConsideredForUndo(32);
		try
		{
			if(!MDFObjectUtil.isReUsed(mdfObject))	return;
				
			if(handleChildContainers)
			{
				final Collection<MContainer<?>> childContainers = mdfObject.mdfGetMDFContainer().mdfGetChildContainer();
				for (final MContainer<?> childContainer : childContainers)
				{
					// Child containers are released first, each through its own call with its own
					// save and restore of the undo flag, before this object's container type is
					// split.
					MDFObjectUtil.releaseObjectFromReuses(childContainer.mdfGetRoot(), true);
				}
			}
			
			final MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
			
			final MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
			final MContainerType<?> oldContainerType = mdfContainer.mdfGetContainerType();
			final MContainerType<?> newContainerType =	oldContainerType.clone();
			
			/* if oldContainerType Type has no branch we don't have to create artifact with initial branch and revision */
			if(oldContainerType.mdfGetBranch() != null)
			{
				newContainerType.mdfSetBranch(UUIDFactory.createUUID());  // new branch!
				newContainerType.mdfSetRevision("0");
				outermostPackage.addBranchUuid2Name(newContainerType.mdfGetBranch(), "-");
			}
			
			final String newObjectUUID = UUIDFactory.createUUID();
			// The new type's UUID combines a fresh object UUID with the new type's revision and
			// branch. When the old type had no branch, these are the cloned values.
			final ComposedUUID composedUUID = new ComposedUUID(null, newObjectUUID, true, newContainerType.mdfGetRevision(), newContainerType.mdfGetBranch(), -1);
			newContainerType.setUUID(composedUUID.toString());
			
			/* it is the same container type (if branch not changed) but new object and may be a new branch! */
			final Set<MDFObject> reUsesOfObjectSameContext = MDFObjectUtil.getReUsesOfObject(mdfObject, true, true);
			for (final MDFObject reuseInSameContext : reUsesOfObjectSameContext)
			{
				// Each reuse in the same context moves its container instance from the old type to
				// the new one and is unregistered as a reused container. Instances outside that
				// set stay with the old type.
				MContainerInstance<?> containerInstance = (MContainerInstance<?>) reuseInSameContext.mdfGetMDFContainer();
				
				outermostPackage.removeReusedContainer(containerInstance);
				oldContainerType.mdfRemoveInstance(containerInstance);
				
				newContainerType.mdfAddInstance(containerInstance);
			}
			
			// Registration of the new type and the UUID refresh run only after every instance has
			// been moved. All objects held by those containers are then marked checked out.
			outermostPackage.addReusableContainer(newContainerType);
			for (final MDFObject reuseInSameContext : reUsesOfObjectSameContext)
			{
				((InternalMDFObject)reuseInSameContext).mdfUpdateUUIDForContainer(true);
				for (MDFObject contained : reuseInSameContext.mdfGetMDFContainer().mdfGetContained())
					contained.setCheckoutStatus(true);
			}
		}
		finally
		{
			((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);	
		}
	}

	/**
	 * The walk starts at childToCheck itself, so an object counts as on its own path. isParent
	 * starts one level higher and returns false for the same pair.
	 */
	public static boolean isOnPathToRoot(final MDFObject parentToCheck, final MDFObject childToCheck)
	{
		for(MDFObject immediateComposite = childToCheck; 
					  immediateComposite != null; 
					  immediateComposite = immediateComposite.refImmediateComposite())
		{
			if(immediateComposite == parentToCheck)
				return true;
		}
		return false;
	}

	public static List<MDFObject> getAllParentsStableOrder(final MDFObject object)
	{
		final List<MDFObject> thisParents = new ArrayList<>();
		// Parents are listed nearest first, up to the root. getAllParents returns the same objects
		// in an unordered set.
		for(MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
				thisParents.add(parentObject);
		}
		return thisParents;
	}

	public static Set<MDFObject> getAllParents(final MDFObject object)
	{
		final Set<MDFObject> thisParents = new HashSet<>();
		for(MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
				thisParents.add(parentObject);
		}
		return thisParents;
	}

	@SuppressWarnings("unchecked")
	public static<T_RefObject extends RefObject> Class<? extends T_RefObject> getInterfaceClass(final T_RefObject refObject)
	{
		if(refObject == null)
			return null;
		
		// Null returns null. A non-null argument must be an MDFObject, or the cast throws.
		return (Class<? extends T_RefObject>) ((MDFObject)refObject).mdfGetInterfaceClass();
	}
	
	public static Map<Boolean, List<RefObject>> getChildrenReferencedInReuseUnit(final MDFReuseUnit reuseUnit)
	{
		final Map<Boolean, List<RefObject>> result = new HashMap<>();
		final Collection<MDFObject> coreArtefacts = reuseUnit.mdfGetReuseUnitCore();
		final Collection<MDFObject> boundaryArtefacts = reuseUnit.mdfGetReuseUnitBoundary();
		
		getChildrenReferencedInReuseUnit(result, coreArtefacts, boundaryArtefacts, true);
		getChildrenReferencedInReuseUnit(result, boundaryArtefacts, coreArtefacts, false);
		
		return result;
	}

	/**
	 * An artefact is added once for every ancestor it has in either collection, so it can appear
	 * more than once. The key is true for core and false for boundary, and it stays absent when
	 * nothing matches.
	 */
	private static void getChildrenReferencedInReuseUnit(final Map<Boolean, List<RefObject>> result, final Collection<MDFObject> iterationArtefacts, final Collection<MDFObject> otherArtefacts, final boolean isCore)
	{
		for (final MDFObject coreArtefact : iterationArtefacts)
		{
			// TODO: use getAllParentsStableOrder() instead
			final Set<MDFObject> allParents = getAllParents(coreArtefact);
			for (final MDFObject mdfObject : allParents)
			{
				if(iterationArtefacts.contains(mdfObject) || otherArtefacts.contains(mdfObject))
				{
					List<RefObject> list = result.get(isCore);
					if(list == null)
					{
						list = new ArrayList<>();
						result.put(isCore, list);
					}
					list.add(coreArtefact);
				}
			}
		}
	}

	public static Set<String> getXmiIdFromObjects(final Collection<? extends MDFObject> objects)
	{
		// The capacity avoids rehashing at the default 0.75 load factor; for example, 30 objects
		// give 30*4/3+1 = 41. Removed objects are skipped, and equal XMI IDs collapse into one
		// entry.
		final Set<String> result = new HashSet<>(objects.size() * 4/3 + 1);
		for (final MDFObject object : objects)
		{
			if(!object.mdfIsRemoved())
				result.add(object.getXMIID());
		}
		return result;
	}

	public static boolean isReusableChild(final MDFObject parent, final MDFObject potentialChild)
	{
		return parent.checkForReuseInHierarchyWithPassedResult(potentialChild);
	}

	public static boolean isParent(final MDFObject parent, final MDFObject child)
	{
		if(MDFObjectUtil.getParentChildHierarchyDifference(parent, child) > 0)
			return true;
		else
			return false;
	}
	
	public static boolean isParent(final MDFObject parent, final MDFObject child, final MDFObject stopPoint)
	{
		if(MDFObjectUtil.getParentChildHierarchyDifference(parent, child, stopPoint) > 0)
			return true;
		else
			return false;
	}

	public static int getParentChildHierarchyDifference(final MDFObject parent, final MDFObject child)
	{
		return getParentChildHierarchyDifference(parent, child, null);
	}

	/**
	 * Counts steps upward from child: the immediate parent gives 1 and the grandparent gives 2.
	 * The result is -1 when parent is not found or when stopPoint is reached first. The parent is
	 * checked before stopPoint, so parent == stopPoint still gives a positive count. A null
	 * stopPoint never matches.
	 */
	public static int getParentChildHierarchyDifference(final MDFObject parent, final MDFObject child, final MDFObject stopPoint)
	{
		int hierarchy = 0;
		for(MDFObject composite = child.refImmediateComposite(); composite != null; composite = composite.refImmediateComposite())
		{
			++hierarchy;
			if(composite == parent)
				return hierarchy;
			else if(composite == stopPoint)
				return -1;
		}
		return -1;
	}

	@Deprecated
	public static<T extends MDFObject> T getParent(final MDFObject child, final Class<T> parentClass)
	{
            return getFirstParentOfExactClass(child, parentClass);
	}

	// TODO: be careful to replace this method with the only possibly right call
        // of method getFirstParentAssignableFromClass() as the code can and will
        // look different this way!
	public static<T extends MDFObject> T getFirstParentOfExactClass(final MDFObject child, final Class<T> parentClass)
	{
		if(child == null)
			throw new IllegalArgumentException("parameter 'child' must not be null");

		if(parentClass == null)
			throw new IllegalArgumentException("parameter 'parentClass' must not be null");

		MDFObject composite;
		// The loop has an empty body and stops at the first composite whose interface class equals
		// parentClass exactly; subtypes are not matched. If none matches, composite is null and
		// the cast returns null.
		for(composite = child.refImmediateComposite();
			composite != null && !composite.mdfGetInterfaceClass().equals(parentClass);
			composite = composite.refImmediateComposite());
		
		return parentClass.cast(composite);
	}
        
        /**
         * Get the first found parent of type 'parentClass' within the containment
         * hierarchy.
         * @param <T> Expected type of the parent.
         * @param child Object within containment hierarchy.
         * @param parentClass Expected parent type.
         * @return First matching parent from containment hierarchy.
         */
        public static<T extends MDFObject> T getFirstParentAssignableFromClass(final MDFObject child, final Class<T> parentClass)
        {
            return child.findFirstParentInHierarchy(parentClass);
        }

        /**
         * Get the first element on the path to the root that is an instance of
         * one of the given types.
         * @param child Object within containment hierarchy.
         * @param parentClasses Possible parent types.
         * @return First matching parent from containment hierarchy.
         */
        public static MDFObject getFirstParentAssignableFromAnyClass(final MDFObject child, final Collection<Class<? extends MDFObject>> parentClasses)
        {
            final Object foundParent = child.pathToRoot().filter(pathElement -> parentClasses.stream().anyMatch(interfaceClass -> interfaceClass.isInstance(pathElement))).findFirst().orElse(null);
            return (MDFObject) foundParent;
        }

	public static String[] getEnumValues(final EnumerationType enumType)
	{
		final List<String> values = Generifier.cast(String.class, enumType.getLabels());
		return values.toArray(new String[values.size()]);
	}

	public static List<Pair<String, String>> getEnumValuesWithNLS(final EnumerationType enumType)
	{
		final String[] values = getEnumValues(enumType);
		final List<Pair<String, String>> nlsValues = new ArrayList<>(values.length);
		for(String value : values)
		{
			final String nlsValue = enumType.refNLSName(value);
			nlsValues.add(new Pair<>(value, nlsValue));
		}
		return nlsValues;
	}

	/**
	 * Find the name of the Relationship between refObjectOne and refObjectTwo.
	 * Returns Pair containing the role names of the association ends where the
	 * first name is the name on the refObjectOne side. If the objects are related
	 * via more than one relationship, it's unspecified which one is returned.
	 * <p>
	 * Should the objects not be related over any relationships 'null' is returned.
	 *
	 * @param refObjectOne object from one side of the relation
	 * @param refObjectTwo object from the other side of the relation
	 * @return  the name of the relationship between refObjectOne and refObjectTwo.
	 * 			Pair containing the role names of the association ends,
	 * 			as one of possibly more names. The first name is the name on the
	 * 			refObjectOne side. 'null' if the objects are unrelated.
	 */
	public static Pair<String, String> getRelationName(final RefObject refObjectOne, final RefObject refObjectTwo)
	{
		final Collection<Pair<String, String>> allRelationNames = getAllRelationNames((MDFObject) refObjectOne, (MDFObject) refObjectTwo);
		if(allRelationNames.isEmpty())
			return null;
		else
			return allRelationNames.iterator().next();
	}

	/**
	 * Find all names of the Relationships between refObjectOne and refObjectTwo.
	 * Returns a collection of Pairs containing the role names of the association ends
	 * where the first name is the name on the refObjectOne side.
	 *
	 * @param objectOne object from one side of the relation
	 * @param objectTwo object from the other side of the relation
	 * @return a collection of names of the relationships between refObjectOne and refObjectTwo.
	 * 			Pairs containing the role names of the association ends, as one of possibly
	 * 			more names. The first name inside the Pair is the name on the refObjectOne
	 * 			side. Empty list, in case there are no names.
	 */
	public static Collection<Pair<String, String>> getAllRelationNames(final MDFObject objectOne, final MDFObject objectTwo)
	{
		final Collection<Pair<String, String>> result = new ArrayList<>();
		// A relation counts only if objectTwo has a feature named by the opposite role and that
		// feature leads back to objectOne. Each pair is ordered as objectOne's role first.
		final MDFRelationInfo[] allRelations = objectOne.mdfGetClass().mdfGetRelationInfos();
		for (final MDFRelationInfo relationInfo : allRelations)
		{
			final String myEnd = relationInfo.getName();
			final String otherSideEnd = relationInfo.getOppositeRoleName();

			final boolean otherObjectHasRoleName = objectTwo.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(otherSideEnd) != null;
			if(otherObjectHasRoleName)
			{
				final Object objectReachedViaReference = getValueFoundInOtherObjectViaReference(objectTwo, objectOne, otherSideEnd);
				if(objectOne.equals(objectReachedViaReference))
				{
					result.add(new Pair<>(myEnd, otherSideEnd));
				}
			}
		}
		return result;
	}

	private static Object getValueFoundInOtherObjectViaReference(final MDFObject objectToBeSearchedIn, final MDFObject objectToBeFound, final String referenceName)
	{
		boolean foundValue = false;

		// Collection values are searched by identity. A single non-null value is returned whatever
		// it is, and the caller compares it with equals.
		Object refOneGetValue = objectToBeSearchedIn.mdfGetValue(referenceName);
		if(refOneGetValue instanceof Collection)
		{
			for (final Object next : (Collection<?>)refOneGetValue)
			{
				if(next == objectToBeFound)
				{
					refOneGetValue = next;
					foundValue = true;
					break;
				}
			}
		}
		else if(refOneGetValue != null)
		{
			foundValue = true;
		}
		return foundValue ? refOneGetValue : null;
	}

	/**
	 * Returns a collection with the relation names. If there are more than one
	 * relation it is separated by a '.'
	 * @param relation name of the relation
	 * @return a list of relations
	 */
	public static List<String> getSeparatedRelationNamesAsChain(final String relation)
	{
		if(relation == null)
			return Collections.emptyList();

		if(relation.indexOf('.') == -1)
			return Arrays.asList(new String[] { relation });

		// split takes a regex, so the dot is quoted. "a.b.c" gives [a, b, c], and trailing empty
		// parts are dropped: "a.b." gives [a, b]. The returned list is fixed-size.
		final String[] splittedRelations = relation.split(Pattern.quote("."));
		return Arrays.asList(splittedRelations);
	}
	
	public static AssociationEnd getExposedEnd(AssociationEnd referenceEnd)
	{
      // Removing the given end leaves the other end(s) of the association, and the first one left
      // is returned. This needs at least one other end, or get(0) throws.
      final Association assoc = (Association) referenceEnd.getContainer();
      List<AssociationEnd> assocEnds = new LinkedList<>();
      addContentsOfType(assoc.getContents(), AssociationEnd.class, assocEnds);
      assocEnds.remove(referenceEnd);
      return assocEnds.get(0);
	}

	private static void addContentsOfType(Collection<Object> sourceCollection, Class type, Collection targetCollection)
	{
		addContentsOfType(sourceCollection, new Class[] {type}, targetCollection);
	}

	private static void addContentsOfType(Collection sourceCollection, Class[] types, Collection targetCollection)
	{
		for (Object sourceObject : sourceCollection)
		{
			for (Class type : types) {
				if (type.isInstance(sourceObject))
					targetCollection.add(sourceObject);
			}
		}
	}

	public static boolean isReusedInSameContext(final MDFObject thisObject, final MDFObject otherObject)
	{
		// Ancestors, including thisObject itself, are keyed by version ID. At the first ancestor
		// of otherObject whose version ID is known, the result is true only if it is the very same
		// object. If no version ID is shared, the result is true.
		final Map<String, MDFObject> thisParents = new HashMap<>();
		MDFObject parentObject;
		for(parentObject = thisObject; parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
				// TODO: shouldn't this be keyed by refID() instead of a version ID.  Consider the last step in reuse
				// TODO: where the object's children are associated with the Context
				thisParents.put(parentObject.mdfGetVersionID(), parentObject);
		}
		for(parentObject = otherObject; parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
			if(thisParents.containsKey(parentObject.mdfGetVersionID()))
			{
				if(thisParents.get(parentObject.mdfGetVersionID()) == parentObject)
					return true;
				else
					return false;
			}
		}
		return true;
	}

	public static boolean isRenameOfBranchAllowed(final MDFObject mdfObject)
	{
		boolean isBranchRenameAllowed = MDFObjectUtil.allowRenameBranch(mdfObject);
		// Every reuse must also allow the rename; one refusal makes the whole result false.
		if(isBranchRenameAllowed && MDFObjectUtil.isReUsed(mdfObject))
		{
			// TODO: potential runtime issue: also available getReUsesOfObject(mdfObject, true). This way, getReUses()
			// is not called!
			for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(mdfObject, false))
			{
				if(!MDFObjectUtil.allowRenameBranch(reuse))
				{
					isBranchRenameAllowed = false;
					break;
				}
			}
		}
		return isBranchRenameAllowed;
	}

	private static boolean allowRenameBranch(final MDFObject mdfObject)
	{
		final boolean branchIdIsValid = mdfObject.mdfGetBranch() != null && mdfObject.mdfGetBranch().length() > 0;
		final boolean isValidRevision = "0".equals(mdfObject.mdfGetRevision());
		final boolean isRecreatedLocally = (mdfObject instanceof GMDObject) && ((GMDObject)mdfObject).isRecreatedLocally();
		final boolean isNewObject = mdfObject.refIsNewObject();
		final boolean isNewBranch = mdfObject.isCheckedout() && !mdfObject.mdfIsCheckedOutInDB();

		// Renaming needs a non-empty branch, revision "0", no local recreation, and either a new
		// object or a checkout not yet recorded in the DB.
		if(branchIdIsValid && isValidRevision && !isRecreatedLocally && (isNewObject || isNewBranch))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isTypeOfRole(MDFObject source, String roleName)
	{
		return source.mdfGetTypeOfRelationNames().contains(roleName);
	}

	public static boolean isComplexType(MDFClass<?> targetClass)
	{
		return targetClass.mdfGetTags().contains(MDFTag.COMPLEX_TYPE);
	}

	public static boolean isComplexType(MDFObject object)
	{
		return isComplexType(object.mdfGetClass());
	}

	public static boolean canBeAddedAsCompositeChild(final MDFObject child, final MDFObject parent)
	{
		if(getParentChildReference(child, parent) != null)
			return true;
		else
			return false;
	}

	public static Reference getParentChildReference(final Class<? extends MDFObject> elementClass, final MDFObject parent)
	{
		final Set<Reference> possibleCompositeReferences = getPossibleCompositeReferences(elementClass, parent);
		if(!possibleCompositeReferences.isEmpty())
		{
			for (final Reference reference : possibleCompositeReferences)
			{
				// The first reference with room wins, in the set's iteration order.
				if(canContainAdditionalArtifact(parent, reference))
					return reference;
			}
		}
		return null;
	}

	public static Reference getParentChildReference(final MDFObject child, final MDFObject parent)
	{
		// Matching uses the child's runtime class.
		return getParentChildReference(child.getClass(), parent);
	}

	public static boolean canContainAdditionalArtifact(final MDFObject source, final Reference reference)
	{
		final MultiplicityType multiplicity = reference.getMultiplicity();
		// An upper bound of -1 means unbounded and always allows more. An upper bound of 1 allows
		// more only while the value is unset. Otherwise the estimated size must stay below the
		// bound: with upper 3, size 2 allows one more and size 3 does not.
		if(multiplicity.getUpper() != -1)
		{
			if(multiplicity.getUpper() == 1)
			{
				final Object refGetValue = source.refGetValue(reference.getName());
				if(refGetValue != null)
				{
					return false;
				}
			}
			else
			{
				final IEstimatedSize collection = (IEstimatedSize) source.refGetValue(reference.getName());
				if(multiplicity.getUpper() <= collection.getEstimatedSize())
				{
					return false;
				}
			}
		}
		return true;
	}

	public static boolean canContainAdditionalArtifact(final MDFObject source, final MDFRelationInfo relationInfo)
	{
		// Multi-valued relations always accept more here; no upper bound is checked.
		if(!relationInfo.isToTargetMultiple())
		{
			final Object value = source.mdfGetValue(relationInfo);
			if(value != null)
				return false;
		}
		return true;
	}
	
	public static Collection<Pair<String, Class<?>>> getTypeOfRoleNames(MDFObject instance, MDFObject type)
	{
		Collection<Pair<String, Class<?>>> roles = new ArrayList<>();
		for (String typeOfRelationName : instance.mdfGetTypeOfRelationNames())
		{
			Class<?> featureType = instance.mdfGetFeatureType(typeOfRelationName);
			// For collection-valued roles, the element type is compared instead of the collection
			// type.
			if(Collection.class.isAssignableFrom(featureType))
				featureType = instance.mdfGetFeatureElementType(typeOfRelationName);
			
			if(featureType.isAssignableFrom(type.getClass()))
				roles.add(new Pair<>(typeOfRelationName, featureType));
		}
		return roles;
	}
	
	@SuppressWarnings("unchecked")
	public static void assignTypeToInstance(MDFObject instance, MDFObject type, String typeOfRoleName)
	{
		// A collection role gets type added once and never twice. A single-valued role is
		// overwritten. A null role name only logs and leaves instance unchanged.
		if(typeOfRoleName != null)
		{
			Object value = instance.mdfGetValue(typeOfRoleName);
			if(value instanceof Collection)
			{
				if(!((Collection<?>) value).contains(type))
					((Collection<MDFObject>)value).add(type);
			}
			else
			{
				instance.mdfSetValue(typeOfRoleName, type);
			}
		}
		else
		{
			Log.errorMessage("Cannot identify typeOf role name! Instance: {0} Type: {1}",
					new Object[] { instance.getUUID(), type.getUUID() });
		}
	}

   /**
    * Filters all elements of the given type.
    * 
    * @param <T>
    *           the generic type
    * @param sourceCollection
    *           the source collection
    * @param typeClass
    *           The class type to filter.
    * @return The collection containing only the elements of the given type.
    * @deprecated use {@link #filterCollectionOnType(Collection, Class[])}
    *             instead
    */
   @Deprecated
   @SuppressWarnings("unchecked")
   public static <T extends RefObject> List<T> filterCollectionOnType(Collection<? extends RefObject> sourceCollection,
         Class<? extends RefObject> typeClass) {
      // The single type is wrapped in an array so the array variant does the filtering.
      return filterCollectionOnType(sourceCollection, new Class[] { typeClass });
   }

   /**
    * Filters all elements of one of the given types.
    * 
    * @param <T>
    *           the generic type
    * @param sourceCollection
    *           the source collection
    * @param typeClasses
    *           the types that shall be filtered.
    * @return The collection containing only the elements of one of the given
    *         types.
    */
   @SuppressWarnings("unchecked")
   public static <T extends RefObject> List<T> filterCollectionOnType(Collection<? extends RefObject> sourceCollection,
         Class<?>[] typeClasses) {
      List<T> filtered = new ArrayList<>();
      addContentsOfType(sourceCollection, typeClasses, filtered);

      return filtered;
   }

   /**
    * Returns a mdf class in an MDFOutermostPackage. <br>
    * Hint: The mofClass needs to be a member of metamodel contained in this
    * MDFOutermostPackage.
    * 
    * @param outermost
    *           The MDFOutermostPackage to obtain the MDFClass from.
    * @param mofClass
    *           The Classifier (MofClass/Association) to obtain MDFClass for.
    * @return the associated MDFClass, or null if there is none
    */
   @SuppressWarnings("unchecked")
   public static MDFClass<?> getMDFClass(MDFOutermostPackage outermost, Classifier mofClass) {
      Class<? extends MDFClass<?>> classClass = outermost.getXMIReader()
            .getClassClass(getNsURI(mofClass), mofClass.getName());
      MDFBaseObject metaObject = outermost.getMetaObject(classClass);
      // A meta object that is not an MDFClass is reported as null, not as an exception.
      if (metaObject instanceof MDFClass<?>) {
         return (MDFClass<?>) metaObject;
      } else {
         // TODO: helpful exception or log?
         return null;
      }

   }

   /**
    * Returns a mdf class in an MDFOutermostPackage.
    * 
    * @param <T>
    *           the generic type
    * @param interfaceType
    *           the interfaceType to obtain the MDFClass from.
    * @param repository
    *           The MDFOutermostPackage to obtain the MDFClass from.
    * @return the associated MDFClass
    * @deprecated use {@link MDFOutermostPackage#getMetaObjectProxyFromInterface(Class)} instead
    */
   @Deprecated
   public static <T extends MDFObject> MDFClass<T> getMDFClass(MDFOutermostPackage repository,
         Class<T> interfaceType) {
      return repository.getMetaObjectProxyFromInterface(interfaceType);
   }

   /**
    * Returns a mdf class in an MDFOutermostPackage. <br>
    * Hint: Contrary to {@link #getMDFClass(MDFOutermostPackage, Class)} this
    * implementation returns null if the class isn't present in the
    * OuterMost.
    * 
    * @param <T>
    *           the generic type
    * @param repository
    *           the {@link MDFOutermostPackage}
    * @param interfaceType
    *           the interfaceType to obtain the MDFClass from.
    * @return the MDF Class
    */
   public static <T extends MDFObject> MDFClass<T> getMDFClassSafe(MDFOutermostPackage repository,
         Class<? extends MDFClass<T>> interfaceType) {

      // Returns null instead of failing when the outermost package lacks the class.
      if (!isClassInOutermost(repository, interfaceType)) {
         return null;
      }
      return (MDFClass<T>) repository.getMetaObjectProxy(interfaceType);
   }

   /**
    * Returns the MDFObject's MDFOutermostPackage.
    * 
    * @param someRefObject
    *           -
    * @return The assigned MDFOutermostPackage.
    */
   public static MDFOutermostPackage getRepository(RefObject someRefObject) {

      // The cast fails with a ClassCastException for a RefObject that is not an MDFObject.
      MDFObject mdfObject = (MDFObject) someRefObject;
      return mdfObject.mdfGetOutermostPackage();
   }

   /**
    * Search in the container structure for an similar object. If no similar
    * object is found, <code>null</code> is returned.
    * 
    * @param container
    *           the root container
    * @param artifactToFind
    *           the artifact to find a similar artifact for
    * @return mdf object to replace
    */
   public static MDFObject findReuseInContainer(MContainer<?> container, MDFObject artifactToFind) {
      // check if something is in our container
      MDFObject mdfObject = container.mdfGetElementByTypeUUID(artifactToFind.mdfGetTypeUUID());
      // Matching is by type UUID only. The container's own elements are searched before its
      // children, depth first, and the first hit wins.
      if (mdfObject != null) {
         return mdfObject;
      }

      // check if something in our child containers
      for (MContainer<?> child : container.mdfGetChildContainer()) {
         // recursive search for artifact
         mdfObject = findReuseInContainer(child, artifactToFind);
         if (mdfObject != null) {
            return mdfObject;
         }
      }

      // artifact not found in current container or sub-containers
      return null;
   }

   /**
    * Returns all attributes of class {@link RichText} for a class name within
    * the Dolibs model.
    *
    * @param className
    *           the name of the Dolibs class, e.g. RequirementsSpecification
    * @return all attributes of type RichText for the given className
    */
   public static Set<Attribute> getAllRichTextAttributes(String className,
         IMDFModelBridge<?, ?, ?> modelBridge) {
      // On a lookup failure the immutable empty set is returned. Otherwise the result is a new
      // HashSet.
      Set<Attribute> result = Collections.emptySet();
      MofClass mofClass = null;
      try {
         mofClass = MDFObjectUtil.getMetaObject(className, modelBridge);
      } catch (Exception e) {
         // Lookup failures are logged and not passed to the caller.
         Log.logExceptionSilent("Couldn't find MofClass for object class name: " + className, e); //$NON-NLS-1$
      }
      if (mofClass != null) {
         result = getAllRichTextAttributes(mofClass);
      }
      return result;
   }

   /**
    * Returns all attributes of class {@link RichText} for the given class.
    *
    * @param mofClass
    *           the mof class to search in
    * @return all attributes of type RichText for the given mofClass
    */
   private static Set<Attribute> getAllRichTextAttributes(MofClass mofClass) {
      Set<Attribute> richTextAttributes = new HashSet<>();
      if (mofClass != null) {
         Set<Attribute> attributes = getAllAttributes(mofClass);
         for (Attribute attribute : attributes) {
            Classifier classifier = attribute.getType();
            // Attributes match by type name only, so any type named RichText counts, whatever
            // package it comes from.
            if ("RichText".equals(classifier.getName())) { //$NON-NLS-1$
               richTextAttributes.add(attribute);
            }
         }
      }
      return richTextAttributes;
   }

   /**
    * Adds a child to a parent.
    * 
    * @param parent
    *           Parent container/node.
    * @param child
    *           Child to be added
    * @param referenceName
    *           Name of the reference that is used to add the child. If its
    *           value is a collection, the child is added to it, otherwise the
    *           child is set as the value.
    * @deprecated Consider using {@link #addChild(MDFObject, MDFObject, MDFRelationInfo)} instead.
    */
   @Deprecated
   @SuppressWarnings("unchecked")
   public static void addChild(MDFObject parent, MDFObject child, String referenceName) {
      Object oldValue = parent.refGetValue(referenceName);
      // A collection value is changed in place, so the parent sees the added child without a set
      // call.
      if (oldValue instanceof Collection<?>) {
         Collection<RefObject> col = (Collection<RefObject>) oldValue;
         col.add(child);
      } else {
         parent.refSetValue(referenceName, child);
      }
   }
   
   /**
    * Adds a child to a parent.
    * 
    * @param parent
    *           Parent container/node.
    * @param child
    *           Child to be added
    * @param relationRole
    *          MDF relation information.
    */
   @Deprecated
   public static void addChild(MDFObject parent, MDFObject child, MDFRelationInfo relationRole) {
      // Structured sync clone extensions are always consulted by this overload.
      addChild(parent, child, relationRole, /*useStructuredSyncCloneExtensions*/ true);
   }
   
   @SuppressWarnings("unchecked")
   public static void addChild(MDFObject parent, MDFObject child, MDFRelationInfo relationRole, boolean useStructuredSyncCloneExtensions) {
      boolean connected = false;
      // Let the structured sync clone extensions connect the child, if it is a clone in structured sync with the parent
      if (useStructuredSyncCloneExtensions && relationRole.isToSourceIsComposite()) {
         IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) parent.mdfGetOutermostPackage();
         for (IStructuredSyncCloneExtension structuredSyncCloneExtension : outermostPackage
               .getStructuredSyncCloneExtensions()) {
            if (structuredSyncCloneExtension.cloneIsInStructuredSync(child, parent)) {
               structuredSyncCloneExtension.connectCloneToStructuredSyncParent(child, MDFObjectUtil.isReUsed(child), parent);
               connected = true;
            }
         }
      }

      // Without a connecting extension, the child is added to the live collection of a many-valued
      // reference or set as the single value.
      if (!connected) {
         String referenceName = relationRole.getName();
         Object oldValue = parent.refGetValue(referenceName);

         if (oldValue instanceof Collection<?>) {
            Collection<MDFObject> col = (Collection<MDFObject>) oldValue;
            col.add(child);
         } else {
            parent.refSetValue(referenceName, child);
         }
      }
   }

   /**
    * Creates a new branch name entry, for the given branchUUID, if there is
    * none yet.
    *
    * @param artifact
    *           the artifact to create a branch name for
    * @param branchUUID
    *           the UUID of the branch
    */
   public static void createBranchName(MDFObject artifact, String branchUUID) {
      // Get the parent node of the artifact
      MDFObject parent = (MDFObject) artifact.refImmediateComposite();

      // Check whether the parent's branch has no branch name entry yet
      if (parent != null && parent.mdfGetOutermostPackage().getBranchName(parent.mdfGetBranch()) == null) {
         /*
          * When the CheckoutBranchNameProviderService is not supporting the branch name template, we can stop here.
          */
         if (!CheckoutBranchNameProviderServiceLocator.getCheckoutBranchNameProviderService()
               .isSupportingBranchNameTemplate(artifact, parent)) {
            // Stops only when the parent's branch has no name yet and the service cannot use a
            // branch name template. With no parent, a name for branchUUID is still calculated.
            return;
         }
      }

      // Determine the already existing branchNode name for the given branchUUID
      String currentBranchName = artifact.mdfGetOutermostPackage().getBranchName(branchUUID);

      // Check if we already got a name for this branch UUID
      if (currentBranchName == null) {
         // Calculate a new branch name
         String branchName = CheckoutBranchNameProviderServiceLocator.getCheckoutBranchNameProviderService()
               .calculateBranchName(artifact, branchUUID);
         // Store the calculated branch name within the outermost package
         artifact.mdfGetOutermostPackage().addBranchUuid2Name(branchUUID, branchName);
      }
   }

   /**
    * Collects the objects that the mdfObject references via association ends
    * tagged as type-of or requires-checkin.
    *
    * @param mdfObject
    *           the current {@link MDFObject}
    * @return set of directly related objects
    */
   public static Set<MDFObject> collectTypeOfInstances(MDFObject mdfObject) {
      Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(mdfObject);
      Set<MDFObject> result = new HashSet<>();
      for (Pair<AssociationEnd, AssociationEnd> ends : associationEnds) {
         AssociationEnd associationEnd = ends.getValue2();
         // Tags are read from the first end of the pair, but the value is read through the name of
         // the second end.
         List<Tag> tags = Generifier.cast(ends.getValue1().getTag());
         for (Tag tag : tags) {
            String tagId = tag.getTagId();
            if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
               // A removed object contributes nothing, even when its ends carry the tags.
               if (!mdfObject.mdfIsRemoved()) {
                  Object referencedElement = mdfObject.mdfGetValue(associationEnd.getName());
                  if (referencedElement instanceof MDFObject) {
                     result.add((MDFObject) referencedElement);
                     // Once a tagged end has given its value, the remaining tags of that end are
                     // skipped. A value that is neither an object nor a collection, such as null,
                     // lets the loop go on to the next tag.
                     break;
                  } else if (referencedElement instanceof Collection<?>) {
                     Collection<?> referencedElements = (Collection<?>) referencedElement;
                     for (Object object : referencedElements) {
                        if (object instanceof MDFObject) {
                           result.add((MDFObject) object);
                        }
                     }
                     break;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Determines, if the specified {@code mdfObject} has invisible re-uses because of insufficient rights.
    *
    * @param mdfObject
    *           the {@link MDFObject} to check
    * @return {@code true}, if {@code mdfObject} has invisible re-uses
    */
   public static boolean hasInvisibleReuse(MDFObject mdfObject) {
      try {
         MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
         // The check only applies to objects with a UUID when sync containers and rights
         // management are both active. In every other case the result is false.
         if (mdfObject.getUUID() != null && outermostPackage.isSyncContainers()
               && outermostPackage.isRightsManagementActive()) {
            // The flag set by replaceArtifactWithProxy is checked first, so the expensive re-use
            // search only runs when the flag is not set.
            if (((GMDObject) mdfObject).hasInvisibleReuse()) {
               return true;
            }
            // Check for all re-uses, if the user has at least read access on them
            final Set<MDFObject> reUsesOfObject;
            // Re-uses the user cannot read would otherwise be hidden from the search. The block
            // closes before the read-access checks below, so those checks run with rights
            // enforcement restored.
            try (MDFAutoCloseable as = ((IInternalMDFOutermostPackage) outermostPackage).execWithAuthorityManagementDisabled()) {
               reUsesOfObject = getReUsesOfObject(mdfObject, false, false, false, MDFObject.class);
            }
            for (MDFObject reUse : reUsesOfObject) {
               if (!reUse.hasReadAccess()) {
                  return true;
               }
            }
         }

         return false;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * convert the given date to bytevector <code>byte[5]</code>.
    *
    * @param date
    *           The date to convert.
    * @return The byte vector.
    */
   public static byte[] getByteFromDate(Date date) {
      if (date == null) {
         // A null date is encoded as five zero bytes, which getDateFromByte decodes back to null.
         return new byte[5];
      } else {
         long longDate = date.getTime() / 1000;
         // Only seconds from 0 to 0xFFFFFFFFFF fit into five bytes. Dates before the epoch give a
         // negative value and are rejected here, as are dates past the forty-bit limit.
         if (longDate < 0 || longDate > 0xFFFFFFFFFFL) {
            throw new RuntimeException();
         }
         // Packs the seconds since the epoch into five big-endian bytes, forty bits in all;
         // milliseconds are dropped. Example: 1500 ms gives 1 s, encoded as {0, 0, 0, 0, 1}.
         // getDateFromByte reverses this layout.
         return new byte[] { (byte) (longDate >>> 32), (byte) (longDate >>> 24), (byte) (longDate >>> 16),
               (byte) (longDate >>> 8), (byte) (longDate) };
      }
   }

   /**
    * This method strips the milliseconds of the provided date.
    *
    * @param date
    *           The date that is to be stripped.
    * @return THE result that represents the cleaned dated. No validation
    *         whatsoever is done on the resulting value.
    */
   public static Date stripMillisFromDate(Date date) {
      // Integer division truncates toward zero. Example: 1999 ms gives 1000 ms. For dates before
      // the epoch this rounds up toward the epoch instead of down.
      return new Date((date.getTime() / 1000) * 1000);
   }

   /**
    * Returns a date from the given byte vectors.
    *
    * @param date1
    *           the first.
    * @param date2
    *           the second.
    * @param date3
    *           the third.
    * @param date4
    *           the fourth.
    * @param date5
    *           the fifth.
    * @return The date from the given bytecode.
    */
   public static Date getDateFromByte(byte date1, byte date2, byte date3, byte date4, byte date5) {
      // Masking with 0xFFL stops sign extension: the byte -1 becomes 255, not a long with all bits
      // set. The shifts rebuild the big-endian layout written by getByteFromDate.
      long longDate = (0xFFL & date1) << 32;
      longDate |= (0xFFL & date2) << 24;
      longDate |= (0xFFL & date3) << 16;
      longDate |= (0xFFL & date4) << 8;
      longDate |= (0xFFL & date5);
      // Zero seconds is read as "no date". A date within the first second of the epoch was encoded
      // the same way, so it also comes back as null.
      if (longDate == 0) {
         return null;
      } else {
         return new Date(longDate * 1000);
      }
   }

   public static String getNsURI(MDFObject mdfObject) {
      MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
      // Without namespace support the result is always null. With support, a missing nsURI is an
      // error, not a null.
      if (outermostPackage.hasNamespaceSupport()) {
         String nsURI = mdfObject.refImmediatePackage().getNsURI();
         if (nsURI != null) {
            return nsURI;
         }
         throw new MDFRuntimeException(
               "The nsURI is not set in the metamodel for " + mdfObject.getClass().getCanonicalName());
      }
      return null;
   }

   public static String getNsURI(Class<? extends MDFObject> interfaceClass, MDFOutermostPackage outermost) {
      if (outermost.hasNamespaceSupport()) {
         MDFClass<?> metaObject = getMDFClass(outermost, interfaceClass);
         String nsURI = metaObject.refImmediatePackage().getNsURI();
         if (nsURI != null) {
            return nsURI;
         }
         throw new MDFRuntimeException(
               "The nsURI is not set in the metamodel for " + interfaceClass.getCanonicalName());
      }
      return null;
   }

   /**
    * Returns the dot-separated names of the enclosing namespaces of a
    * RefObject, ending with its own name. The outermost namespace is not
    * included.
    *
    * @param refObject
    *           to get the mof package path of
    * @return the mof package path, or null if the object is no
    *         {@link Namespace} or has no parent namespace
    */
   public static String getMofPackagePath(RefObject refObject) {
      String path = refObject.refGetElementName();
      if (refObject instanceof Namespace) {
         Namespace container = getNamespaceParent((Namespace) refObject);
         // With no parent namespace the result is null, so the outermost namespace never appears
         // in the path.
         if (container == null) {

            return null;
         }
         String mofPackagePath = getMofPackagePath(container);
         // The parent is the outermost namespace, so the path starts with this object's own name.
         // Example: outermost P containing Q containing C gives "Q.C".
         if (mofPackagePath == null) {
            return path;
         }
         return mofPackagePath + "." + path; //$NON-NLS-1$
      }
      // Objects that are not namespaces have no package path.
      return null;
   }

   public static Namespace getNamespaceParent(Namespace namespace) {
      Namespace parent = namespace.getContainer();

      // without a container, use the container of a single import
      if (parent == null) {
         Collection<?> importer = namespace.getImporter();
         // The importer's container is used only when there is exactly one importer. With none or
         // several, the result stays null.
         if (importer.size() == 1) {
            parent = ((Import) importer.iterator().next()).getContainer();
         }
      }
      return parent;
   }

   public static String getNsURI(Classifier mofClass) {
      Namespace container = mofClass.getContainer();
      // Only a classifier directly inside a MofPackage has an nsURI. Any other container gives
      // null.
      if (container instanceof MofPackage) {
         MofPackage pack = (MofPackage) container;
         return pack.getNsURI();
      }
      return null;
   }

   /**
    * Returns the qualified name of the given class as known by the XMI reader
    * of the outermost package.
    *
    * @param mofClass
    *           the class
    * @param outermost
    *           the outermost package
    * @return the qualified name
    */
   public static String getQualifiedName(Classifier mofClass, MDFOutermostPackage outermost) {
      return outermost.getXMIReader().getQualifiedName(getNsURI(mofClass), mofClass.getName());
   }

   /**
    * Returns class type name in correct format regarding the package
    * representation.
    * 
    * @param outermostPackage
    *           - the outermost package of the class.
    * @param currentClassTypeName
    *           - current class type name as part of the relation info type.
    * @param nsURI
    *           - the name space URI.
    * @return correct type name.
    */
   public static String getCorrectClassTypeName(MDFOutermostPackage outermostPackage, String currentClassTypeName,
         String nsURI) {
      // prevent NullPointer in currentClassTypeName.contains
      if (currentClassTypeName == null) {
         // A null name yields null before any string operation on it.
         return null;
      }
      if (outermostPackage.hasNamespaceSupport()) {
         // With this namespace, a name without a dot falls through to the last line, which returns
         // it unchanged.
         if (nsURI == null || "omg.org/UML/1.4".equals(nsURI)) {
            if (currentClassTypeName.contains(".")) { //$NON-NLS-1$
               String resultingName = currentClassTypeName;
               // lower-case the package path if the name starts with an upper-case letter
               if (Character.isUpperCase(currentClassTypeName.charAt(0))) {
                  String className = currentClassTypeName
                        .substring(currentClassTypeName.lastIndexOf(46) + 1);
                  String pathName = currentClassTypeName.substring(0, currentClassTypeName.lastIndexOf(46) + 1);
                  pathName = pathName.toLowerCase();
                  resultingName = pathName + className;
               }

               // remove the meta model java package prefix
               if (resultingName.startsWith(outermostPackage.mdfGetMetaModelJavaPkgPrefix())) {
                  resultingName = resultingName
                        .replaceFirst(outermostPackage.mdfGetMetaModelJavaPkgPrefix() + ".", //$NON-NLS-1$
                              "");
                  // index of the last 'dot' in resultingName
                  int lastDot = resultingName.lastIndexOf(46);
                  // substring of resultingName from 0 to lastDot+1
                  String path = resultingName.substring(0, lastDot + 1);

                  // After the prefix is removed, the first character of the simple name is dropped
                  // as well. Example: "a.b.XName" becomes "a.b.Name".
                  resultingName = path + (resultingName.substring(lastDot + 2));
               }
               return resultingName;
            }
         } else {
            // For any other namespace the XMI reader qualifies the simple name, the text after the
            // last dot.
            return outermostPackage.getXMIReader().getQualifiedName(nsURI,
                  currentClassTypeName.substring(currentClassTypeName.lastIndexOf('.') + 1));
         }
      }
      // Without namespace support, only the simple name is kept. Example: "a.b.C" becomes "C". A
      // name without a dot is returned whole, because lastIndexOf gives -1.
      return currentClassTypeName.substring(currentClassTypeName.lastIndexOf('.') + 1);
   }

   public static MDFRelationInfo getMDFRelationInfo(MDFObject mdfObject, String roleName) {
      MDFClass<?> mdfClass = mdfObject.mdfGetClass();
      return getMDFRelationInfo(mdfClass, roleName);
   }

   /**
    * Returns the MDFRelationInfo for two MDFObjects with a relation between
    * them.
    * 
    * @param mdfObject1
    *           MDFObject one.
    * @param mdfObject2
    *           MDFObject two.
    * @return MDFRelationInfo or null if no relation info is found.
    */
   public static MDFRelationInfo getMDFRelationInfoForRelation(MDFObject mdfObject1, MDFObject mdfObject2) {
      for (Iterator<MDFReference> iter = mdfObject1.mdfReferences(MDFReferenceIteratorKind.ALL_ENUM_SET)
            .iterator(); iter.hasNext();) {
         MDFReference childReference = iter.next();
         for (Iterator<MDFObject> i = childReference.iterator(); i.hasNext();) {
            MDFObject child = i.next();
            // Objects are compared by identity. The relation info of the first reference holding
            // mdfObject2 is returned.
            if (child == mdfObject2) {
               return childReference.getRelationInfo();
            }
         }
      }
      return null;
   }

   /**
    * Determines relationinfo. <br>
    * <b>Note:</b> If roleName contains package name, the package name <b>will
    * be ignored!</b>. You can add a package name in order to be more explicit.
    * 
    * @param mdfClass
    *           class to be searched in
    * @param roleName
    *           name of the relation info to search
    * @return the relation info
    */
   public static MDFRelationInfo getMDFRelationInfo(MDFClass<?> mdfClass, String roleName) {
      int indexOf = roleName.lastIndexOf('.');
      // The test is greater than zero, so a role name starting with a dot is passed on unchanged.
      // Example: "pkg.role" becomes "role".
      if (indexOf > 0) {
         roleName = roleName.substring(indexOf + 1);
      }
      return mdfClass.mdfGetRelationInfo(roleName);
   }

   public static MDFRelationInfo getMDFRelationInfo(Classifier mofClass, String roleName,
         MDFOutermostPackage outermost) {
      MDFClass<?> mdfClass = getMDFClass(outermost, mofClass);
      return getMDFRelationInfo(mdfClass, roleName);
   }

   public static MDFRelationInfo getMDFRelationInfo(Class<? extends MDFObject> interfaceName, String roleName,
         MDFOutermostPackage outermost) {
      MDFClass<?> mdfClass = getMDFClass(outermost, interfaceName);
      return getMDFRelationInfo(mdfClass, roleName);
   }

   /**
    * Replace the given artifact with the given proxy object in all objects
    * referencing it.
    * 
    * @param mdfObject
    *           the artifact to replace by the proxy object
    * @param replacingProxy
    *           mdf object that replaces the artifact, this object isn't
    *           modified in any way during the replacement
    * @param boundary
    *           collects the objects in which the artifact was replaced, may be
    *           <code>null</code>
    */
   public static void replaceArtifactWithProxy(MDFObject mdfObject, AbstractMDFObjectProxy replacingProxy,
         Collection<MDFObject> boundary) {
      // Only a no-read-access proxy marks the re-uses as invisible. hasInvisibleReuse relies on
      // this flag through GMDObject.hasInvisibleReuse.
      if (replacingProxy instanceof MDFNoReadAccessProxy) {
         Set<MDFObject> reUsesOfObject = getReUsesOfObject(mdfObject, false, false);
         for (MDFObject reuse : reUsesOfObject) {
            // mark the re-use as an invisible re-use
            GMDObject lallMDFObject = (GMDObject) reuse;
            lallMDFObject.setInvisibleReuse(true);
         }
      }
      // Replace artifact by proxy in all referenced objects
      Iterable<MDFReference> mdfReferences = mdfObject.mdfReferences(MDFReferenceIteratorKind.ALL, false);
      for (MDFReference mdfReference : mdfReferences) {
         String oppositeRoleName = mdfReference.getOppositeRoleName();
         // collect all targets first, as they are modified during the replacement
         Collection<MDFObject> targets = new ArrayList<>();
         // Targets are copied first because replacing the artifact in a target changes the
         // reference being iterated. Iterating it directly could skip entries or fail.
         mdfReference.forEach(targets::add);
         for (MDFObject target : targets) {
            if (target.isScheduledForRemove()) {
               continue;
            }
            // The reference is read from the target's side, so the opposite role name is used.
            // replaceMDFObjectByProxy skips the artifact itself and targets scheduled for removal.
            replaceMDFObjectByProxy(target, oppositeRoleName, mdfObject, replacingProxy);

            if (boundary != null) {
               boundary.add(target);
            }
         }
      }
   }

   /**
    * Replaces a single opposite MDFObject in one given reference of another
    * MDFObject by an implementation of {@link AbstractMDFObjectProxy}.
    * 
    * @param oppositeArtifact
    *           object identifying which of possibly multiple objects
    *           associated to the opposite relation should be replaced
    * @param shortRoleName
    *           role name of the reference that leads from the opposite object
    *           to the object that will be replaced
    * @param artifactToReplace
    *           MDFObject that will be replaced, will be checked for identity
    *           against the object of the opposite relation
    * @param replacingProxy
    *           mdf object that replaces the artifact, this object isn't
    *           modified in any way during the replacement
    */
   @SuppressWarnings("unchecked")
   private static void replaceMDFObjectByProxy(MDFObject oppositeArtifact, String shortRoleName,
         MDFObject artifactToReplace, AbstractMDFObjectProxy replacingProxy) {
      // skip self references
      if (artifactToReplace == oppositeArtifact) {
         return;
      }
      if (oppositeArtifact.isScheduledForRemove()) {
         return;
      }

      Object mdfGetValue = oppositeArtifact.mdfGetValue(shortRoleName);

      // A single-valued reference is overwritten without checking that it still holds
      // artifactToReplace.
      if (mdfGetValue instanceof MDFObject) {
         // single-valued reference: replace the value directly
         oppositeArtifact.mdfSetValue(shortRoleName, replacingProxy);
      } else if (mdfGetValue instanceof List) {
         List<Object> list = (List<Object>) mdfGetValue;

         // Only the last occurrence of the artifact in the list is replaced.
         int indexOf = list.lastIndexOf(artifactToReplace);

         // The artifact may already have been replaced through another reference to the same list.
         // If a proxy with the same xmi id is present, there is nothing left to do.
         if (indexOf < 0) {
            if (proxyAlreadyPresent(list, replacingProxy)) {
               return;
            }
         }

         // log, if the object to be replaced is missing in the List
         logMissingArtifactInListIfNecessary(indexOf, oppositeArtifact, artifactToReplace, shortRoleName);

         // replace artifact in the list by the proxy
         list.remove(indexOf);
         // Removing and inserting at the same index keeps the proxy at the artifact's position,
         // which matters for ordered relations.
         list.add(indexOf, replacingProxy);
      }
   }

   /**
    * Starting from the beginning of list and iterating through it, check if the
    * given {@link AbstractMDFObjectProxy} is contained in it. The proxy is
    * identified by its xmi id.
    * 
    * @param list
    *           iterated through to retrieve all proxy objects it contains
    * @param replacingProxy
    *           checked against the list's contents
    * @return <true> if the parameter is contained in the list, false if not
    */
   private static boolean proxyAlreadyPresent(List<Object> list, AbstractMDFObjectProxy replacingProxy) {
      for (Object listEntry : list) {
         if (listEntry instanceof AbstractMDFObjectProxy) {
            String xmiid = ((AbstractMDFObjectProxy) listEntry).getXmiid();
            // Objects.equals also counts two null xmi ids as a match.
            if (Objects.equals(xmiid, replacingProxy.getXmiid())) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns the string value of a value object field. Dates, locales and
    * primitive types are converted by their dedicated conversions.
    * 
    * @param object
    *           -
    * @return String representation
    */
   public static String getStringValue(Object object) {
      if (object == null) {
         return null;
      }
      // The checks run in order: Date, then Locale, then primitive types, and toString for
      // anything else.
      if (Date.class.isInstance(object)) {
         return convertToString((Date) object);
      }

      if (Locale.class.isInstance(object)) {
         return convertToString((Locale) object);
      }
      if (IMDFPrimitiveType.class.isInstance(object)) {
         return ((IMDFPrimitiveType) object).convertToString();
      }

      return object.toString();
   }

   /**
    * Converts a {@link String} into a {@link Locale}. The format is the
    * {@link Locale#toLanguageTag()} syntax. Special case: a null value is
    * converted to a null object.
    * 
    * @param locale
    *           the string
    * @return null for a null value, else the converted locale
    */
   public static Locale convertToLocale(String locale) {
      if (locale == null) {
         return null;
      }
      return Locale.forLanguageTag(locale);
   }

   /**
    * Converts a {@link Locale} into a {@link String}. The format is of the
    * {@link Locale#toLanguageTag()} syntax. In case the parameter is
    * <code>null</code> the result is also <code>null</code>.
    * 
    * @param locale
    *           the Locale to convert
    * @return the String representation
    */
   public static String convertToString(Locale locale) {
      if (locale == null) {
         return null;
      }
      return locale.toLanguageTag();
   }

   /**
    * Check whether relation is an ordered relation.
    * 
    * @param source
    *           the start point of the relation
    * @param relationName
    *           the relation name
    * @return true for an ordered relation
    */
   public static boolean isRelationOrdered(MDFObject source, String relationName) {
      MDFClass<?> mdfClass = source.mdfGetClass();
      return isRelationOrdered(mdfClass, relationName);
   }

   /**
    * Check whether relation is an ordered relation.
    * 
    * @param mdfClass
    *           the MDF Class
    * @param relationName
    *           the relation name
    * @return true for an ordered relation
    */
   public static boolean isRelationOrdered(MDFClass<?> mdfClass, String relationName) {
      MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo(relationName);
      // True only for relations that are composite toward the source and whose order is relevant.
      // Other ordered relations give false.
      return (relationInfo.isToSourceIsComposite() && relationInfo.isRelationOrderedAndIsOrderRelevant());
   }

    public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit thisReuseUnit, MDFReuseUnit otherReuseUnit) {
        if (thisReuseUnit == otherReuseUnit) {
            return thisReuseUnit;
        }
        MDFReuseUnit commonParent = null;
        Set<MDFReuseUnit> thisParents = getParentReuseUnits(thisReuseUnit);
        // walk up the reuse unit chain of the other unit until one is shared
        for (MDFObject parentObject = otherReuseUnit; parentObject instanceof MDFReuseUnit; parentObject = parentObject.refImmediateComposite()) {
            if (thisParents.contains(parentObject)) {
                commonParent = (MDFReuseUnit) parentObject;
                break;
            }
        }
        return commonParent;
    }

    public static Set<MDFReuseUnit> getParentReuseUnits(MDFReuseUnit thisReuseUnit) {
        Set<MDFReuseUnit> thisParents = new HashSet<>();
        for (MDFObject parentObject = thisReuseUnit; parentObject instanceof MDFReuseUnit; parentObject = parentObject.refImmediateComposite()) {
            thisParents.add((MDFReuseUnit) parentObject);
        }
        return thisParents;
    }

    public static boolean hasChangedHiddenChildren(MDFObject object, String markerIdentifier) {
        Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
        while (iterator.hasNext()) {
            MDFReference childReference = iterator.next();
            for (MDFObject child : childReference) {
                if (child.mdfGetClass().isPropagateChangeToParent()) {
                    if (((GMDObject) child).hasHiddenChildrenChanged() || child.mdfIsMarkedAsChanged(markerIdentifier)) {
                        return true;
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

    public static void getChangedHiddenChildren(MDFObject object, String markerIdentifier,
            Map<MDFObject, Set<Triple<String, String, MDFObject>>> changedHiddenChildren) {
        Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
        while (iterator.hasNext()) {
            MDFReference childReference = iterator.next();
            for (MDFObject child : childReference) {
                if (child.mdfGetClass().isPropagateChangeToParent()) {
                    if (child.mdfIsMarkedAsChanged(markerIdentifier)) {
                        changedHiddenChildren.putIfAbsent(object, new HashSet<>());
                        changedHiddenChildren.get(object)
                                .add(new Triple<>(childReference.getRoleName(), childReference.getOppositeRoleName(), child));
                    } else {
                        if (((GMDObject) child).hasHiddenChildrenChanged()) {
                            getChangedHiddenChildren(child, markerIdentifier, changedHiddenChildren);
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    public static MDFAttributeInfo getAttributeInfoSafely(MDFObject mdfObject, String attributeName) {
        return getAttributeInfoSafely(mdfObject.mdfGetClass(), attributeName, false);
    }

    public static MDFAttributeInfo getAttributeInfoSafelySilent(MDFClass<?> mdfClass, String attributeName) {
        return getAttributeInfoSafely(mdfClass, attributeName, true);
    }

    public static MDFAttributeInfo getAttributeInfoSafely(MDFClass<?> mdfClass, String attributeName, boolean silent) {
        if (attributeName == null) {
            return null;
        }

        MDFFeatureInfo mdfFeatureInfo = mdfClass.mdfGetFeatureInfoIfFeatureExists(attributeName);
        if (mdfFeatureInfo instanceof MDFAttributeInfo) {
            return (MDFAttributeInfo) mdfFeatureInfo;
        }
        if (!silent) {
            Log.warning("No attribute info for attribute {0} on class {1}", attributeName, mdfClass.mdfGetMofName());
        }
        return null;
    }

    public static Map<AttributeKey, MDFRichText> getMDFRichTextsFromArtifact(MDFObject artifact) {
        Map<AttributeKey, MDFRichText> richTextAttributes = new HashMap<>();
        for (final MDFAttributeInfo attributeInfo : artifact.mdfGetClass().mdfGetAttributeInfos()) {
            if (attributeInfo.getFeatureType() == MDFRichText.class) {
                Object value = ((InternalMDFObject) artifact).mdfGetValueObject(attributeInfo);
                if (value instanceof MDFRichText) {
                    richTextAttributes.put(AttributeKey.getOrCreate(attributeInfo.getName()), (MDFRichText) value);
                } else if (value instanceof IMDFLocalizedRichText) {
                    IMDFLocalizedRichText localizedValue = (IMDFLocalizedRichText) value;
                    for (Locale locale : localizedValue.containedLocales()) {
                        richTextAttributes.put(AttributeKey.getOrCreate(attributeInfo.getName(), locale),
                                (MDFRichText) localizedValue.getValue(locale));
                    }
                }
            }
        }
        return richTextAttributes;
    }

    public static IMultiValueMap<MDFObject, String> getExternalRelations(MDFObject source) {
        MDFOutermostPackage outermostPackage = source.mdfGetOutermostPackage();
        MDFOutermostPackage temporaryOutermostPackage = getTemporaryOutermostPackage(outermostPackage);
        return ExternalRelationsUtil.findOpenAssociationEndsAndExternalRelationsAsSet(outermostPackage, Collections.singletonList(source),
                temporaryOutermostPackage, null);
    }

    public static boolean isAttributeChangeableWithoutLock(MDFClass<?> mdfClass, String attributeName) {
        MDFAttributeInfo attributeInfo = MDFObjectUtil.getAttributeInfoSafely(mdfClass, attributeName, true);
        if (attributeInfo != null && attributeInfo.canBeModifiedWithoutLock()) {
            return true;
        }
        return false;
    }

    public static String shrinkToShortQualifiedRelationName(String longName) {
        int indexLastDot = longName.lastIndexOf('.');
        if (indexLastDot > -1 && Character.isLowerCase(longName.charAt(indexLastDot + 1))) {
            int fromIndex = 0;
            int indexSecontLast = longName.lastIndexOf('.', indexLastDot - 1);
            if (indexSecontLast > -1) {
                fromIndex = indexSecontLast + 1;
            }
            String returnName = longName.substring(fromIndex);
            if (Character.isUpperCase(returnName.charAt(0))) {
                return returnName;
            }
        }
        return null;
    }

    public static void writeModelToStream(MDFOutermostPackage outermostPackage, OutputStream outputStream,
            boolean enabledAuthorityInMofDelta) throws IOException {
        writeModelToStream(Collections.singletonList(outermostPackage), outputStream, enabledAuthorityInMofDelta, true);
    }

    private static void writeModelToStream(List<MDFOutermostPackage> outermostPackages, OutputStream out,
            boolean enabledAuthorityInMofDelta, boolean writeSingle) throws IOException {
        try (ZipOutputStream zipOutputArchive = new ZipOutputStream(new BufferedOutputStream(out))) {
            ZipEntry modelCache = new ZipEntry("model.cache");
            zipOutputArchive.putNextEntry(modelCache);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(zipOutputArchive));
            if(!writeSingle) {
                objectOutputStream.writeInt(outermostPackages.size());
            }
            for (MDFOutermostPackage outermostPackage : outermostPackages) {
                IInternalMDFOutermostPackage outermostImpl = (IInternalMDFOutermostPackage) outermostPackage;
                boolean rightsManagementInitiallyEnabled = outermostImpl.isRightsManagementInitiallyEnabled();
                outermostImpl.setRightsManagementInitiallyEnabled(enabledAuthorityInMofDelta);
                try {
                    try (MDFAutoCloseable autoCloseable1 = enabledAuthorityInMofDelta ? outermostImpl.execWithAuthorityManagementEnabled()
                            : null) {
                        try (MDFAutoCloseable autoCloseable2 = enabledAuthorityInMofDelta
                                ? outermostImpl.execWithVisibleObjectsFilter()
                                : null) {
                            outermostImpl.writeModel(objectOutputStream, new SerializationConfiguration(null, false));
                        }
                    }
                } finally {
                    outermostImpl.setRightsManagementInitiallyEnabled(rightsManagementInitiallyEnabled);
                }
            }
            objectOutputStream.flush();
            zipOutputArchive.closeEntry();
        }
    }

    public static IStatus readModelFromStream(MDFOutermostPackage outermostPackage, InputStream inputStream,
            IProgressMonitor monitor) throws MDFIncorrectSerializationException {
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            zipInputStream.getNextEntry();
            ObjectInputStream objectInputStream = new ObjectInputStream(zipInputStream);
            ((IInternalMDFOutermostPackage) outermostPackage).readModel(objectInputStream, new DefaultSerializedModelInfoChecker(),
                    new SerializationConfiguration(), monitor);

            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                File richTextWorkspaceDirectory = outermostPackage.getRichTextWorkspaceDirectory();
                if (!richTextWorkspaceDirectory.exists()) {
                    Files.createDirectories(richTextWorkspaceDirectory.toPath());
                }
                File entryFile = new File(outermostPackage.getRichTextWorkspaceDirectory(), entry.getName());
                // skip entries whose names would leave the rich text directory
                if (!entryFile.toPath().toAbsolutePath().normalize()
                        .startsWith(richTextWorkspaceDirectory.toPath().toAbsolutePath().normalize())) {
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(entryFile); BufferedOutputStream bos = new BufferedOutputStream(out)) {
                    int len = 0;
                    byte[] buffer = new byte[2048];
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.logException("Error restoring DeltaMof ModelCache", e, new Object[] {});
            return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", e.getMessage(), e);
        }
        return Status.OK_STATUS;
    }

    public static IStatus checkModelConsistency(MDFOutermostPackage outermost) {
        try (final OSGiServiceUse<IConsistencyCheckService> serviceUse = new MandatoryOSGiServiceUse<>(MDFObjectUtil.class,
                IConsistencyCheckService.class, null)) {
            final IConsistencyCheckService service = serviceUse.getService();
            return service.checkConsistency(outermost);
        } catch (final Exception ex) {
            return ResultStatus.createError(ex);
        }
    }

    public static MDFObject clone(ICloneEnvironment environment, MDFObject source) {
        if (environment instanceof CloneEnvironment) {
            if (((CloneEnvironment) environment)._preserveElementUUIDs) {
                List<MDFObject> cloneForReusage = cloneForReusage((((CloneEnvironment) environment)._destinationOutermostPackage),
                        Collections.singletonList(source), (CloneEnvironment) environment);
                if (!cloneForReusage.isEmpty()) {
                    return cloneForReusage.get(0);
                }
                return null;
            }
            return ((InternalMDFObject) source).mdfClone(environment).getClone();
        } else {
            throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentExceptionCloneEnvironment", //$NON-NLS-1$
                    environment, CloneEnvironment.class.getSimpleName()));
        }
    }

    public static ICloneEnvironment getDefaultCloneEnvironment(MDFOutermostPackage outermostPackage, boolean reuse) {
        if (reuse) {
            return CloneEnvironment.reuse(outermostPackage);
        }
        return CloneEnvironment.copy(outermostPackage);
    }

    public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects) {
        return getChildrenRecursiveWithPathToParents(mdfObjects, null);
    }

    public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
            IAdditionalModelConstrain filter) {
        return getChildrenRecursiveWithPathToParents(mdfObjects, filter, true);
    }

    private static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
            IAdditionalModelConstrain filter, boolean addChildrenIfConstainWasValid) {
        for (MDFObject mdfObject : mdfObjects) {
            mdfObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(mdfObject);
        }
        Set<MDFObject> parentsAndChildren = new HashSet<MDFObject>();
        getChildrenRecursiveWithPathToParents(mdfObjects, filter, parentsAndChildren, addChildrenIfConstainWasValid);
        return parentsAndChildren;
    }

    private static void getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects, IAdditionalModelConstrain filter,
            Set<MDFObject> parentsAndChildren, boolean addChildrenIfConstainWasValid) {
        for (MDFObject mdfObject : mdfObjects) {
            if (filter == null || filter.isConstrainActive(mdfObject)) {
                parentsAndChildren.add(mdfObject);
                MDFObject parent = mdfObject.refImmediateComposite();
                while (parent != null) {
                    parentsAndChildren.add(parent);
                    parent = parent.refImmediateComposite();
                }
                if (addChildrenIfConstainWasValid) {
                    MDFObjectUtil.getAllChildrenRecursive(mdfObject, parentsAndChildren);
                    continue;
                }
            }
            Set<MDFObject> children = mdfObject.mdfGetElementContents();
            getChildrenRecursiveWithPathToParents(children, filter, parentsAndChildren, addChildrenIfConstainWasValid);
        }
    }

    public static boolean isRelationExisting(MDFObject mdfObject, String relationName) {
        try {
            if (mdfObject.mdfGetClass().mdfGetRelationInfo(relationName) != null) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static void deleteCompositeChildren(MDFObject parent, Collection<? extends MDFObject> toDelete, String relationName) {
        if (toDelete == null || toDelete.isEmpty()) {
            return;
        }
        if (parent != null) {
            HashSet<? extends MDFObject> toDeleteSet = new HashSet<>(toDelete);
            Collection<MDFObject> collection = (Collection<MDFObject>) parent.mdfGetValue(relationName);
            for (Iterator<? extends MDFObject> iterator = collection.iterator(); iterator.hasNext();) {
                MDFObject deltaElement = iterator.next();
                if (toDeleteSet.contains(deltaElement)) {
                    iterator.remove();
                }
            }
        }
        for (MDFObject deltaElement : toDelete) {
            deltaElement.mdfDeleteInContext();
        }
    }

    public static boolean isDistributedVolatile(MDFObject mdfObject, String attributeName) {
        return isDistributedVolatile(mdfObject.mdfGetClass(), attributeName);
    }

    private static boolean isDistributedVolatile(MDFClass<? extends MDFObject> mdfClass, String attributeName) {
        MDFFeatureInfo featureInfo = mdfClass.mdfGetFeatureInfoIfFeatureExists(attributeName);
        if (featureInfo instanceof MDFAttributeInfo) {
            return ((MDFAttributeInfo) featureInfo).isDistributedVolatile();
        }
        return false;
    }

    public static MDFOutermostPackage clonePartialModel(Collection<MDFObject> roots, MDFOutermostPackage target,
            IMDFObjectProxyBuilder proxyBuilder) {
        return clonePartialModel(roots, target, proxyBuilder, mdfObject -> true);
    }

	public static MDFOutermostPackage clonePartialModel(Collection<MDFObject> rootArtifacts,
			MDFOutermostPackage targetPackage, IMDFObjectProxyBuilder proxyBuilder, Predicate<? super MDFObject> filter) {
		return clonePartialModel(rootArtifacts, targetPackage, proxyBuilder, filter, true);

	}

	@SneakyThrows
	public static MDFOutermostPackage clonePartialModel(Collection<MDFObject> rootArtifacts,
			MDFOutermostPackage targetPackage, IMDFObjectProxyBuilder proxyBuilder, Predicate<? super MDFObject> filter,
			boolean withChilds) {
		// rootArtifacts must not be empty, or next() throws. The source package comes from the
		// first root only, so all roots are expected to share one package.
		MDFOutermostPackage sourceMop = rootArtifacts.iterator().next().mdfGetOutermostPackage();
		MDFOutermostPackage destinationMop = targetPackage;
		if (destinationMop == null) {
			destinationMop = createEmptyOutermostPackage(sourceMop.getBridge().getMetamodelIdentifier());
		}
		final Collection<MDFObject> allChilds;
		if (withChilds) {
			// Overlapping subtrees collapse into one set. The filter is applied only on this
			// branch; without children the roots are cloned unfiltered.
			allChilds = rootArtifacts.stream().flatMap(MDFObject::subtree).filter(filter).collect(Collectors.toSet());
		} else {
			allChilds = rootArtifacts;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Both scopes stay open across the write and the read. Try-with-resources closes the
		// flushing scope first, then the merging one, before the package is returned.
		try (MDFAutoCloseable newTransaction = ((IInternalMDFOutermostPackage)destinationMop).execWithIsMerging()) {
			try (MDFAutoCloseable flushScopeTransaction = ((IInternalMDFOutermostPackage)destinationMop)
					.execWithDisabledFlushingRichTexts()) {
				// serialize the selected artifacts and read them back into the destination package
				writeCloneModel(sourceMop, baos, allChilds);
				// The whole serialized selection is held in memory between the write and the read.
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				readCloneModel(proxyBuilder, destinationMop, bais);
				return destinationMop;
			}
		}
	}

	@SneakyThrows
	private static void writeCloneModel(MDFOutermostPackage mop, OutputStream os, Collection<MDFObject> allChilds) {
		try (ObjectOutputStream outputStream = new ObjectOutputStream(os)) {
			SerializationConfiguration serializationEnvironment = new SerializationConfiguration();
			// Only the selected artifacts are written, in reduced form and without proxies. Rich
			// text is force-loaded so its content reaches the stream.
			serializationEnvironment.setSerializeProxies(false);
			serializationEnvironment.setArtifactsToSave(allChilds);
			serializationEnvironment.setReducedMode(true);
			// Every artifact gets the same proxy type.
			serializationEnvironment.setProxyTypeProvider((artifact) -> {
				return 4;
			});
			serializationEnvironment.setForceLoadingRichText(true);
			((IInternalMDFOutermostPackage)mop).writeModel(outputStream, serializationEnvironment);
		} catch (IOException e) {
			// A write failure is logged and rethrown unchecked, so no read is attempted.
			Log.logException("", e, new Object[0]);
			throw new UncheckedIOException(e);
		}
	}

	@SneakyThrows
	private static void readCloneModel(IMDFObjectProxyBuilder proxyBuilder, MDFOutermostPackage mop,
			InputStream is) {
		SerializationConfiguration serializationEnvironment = new SerializationConfiguration();
		serializationEnvironment.setProxyCreator(proxyBuilder);
		// References to artifacts absent from the stream are rebuilt as proxies by proxyBuilder.
		serializationEnvironment.setGenerateProxiesForMissingArtifacts(true);
		IInternalMDFOutermostPackage imop = (IInternalMDFOutermostPackage)mop;

		try (ObjectInputStream objectInputStream = new ObjectInputStream(is)) {
			try (MDFAutoCloseable operation = imop.operation()) {
				imop.readModel(objectInputStream, null, serializationEnvironment, new NullProgressMonitor());
			}
		} catch (IOException | ClassNotFoundException | MDFIncorrectSerializationException e) {
			Log.logException("", e, new Object[0]);
			throw sneakyThrow(e);
		}

	}

	@SneakyThrows
	public static MDFOutermostPackage createEmptyOutermostPackage(IMetamodelIdentifier typeId) {
		// The service use is closed once the bridge exists; the returned package outlives it.
		try (IShortTermedServiceUse<IBridgeFactory> usage = new MandatoryOSGiServiceUse(MDFObjectUtil.class,
				IBridgeFactory.class)) {
			IModelBridge<?, ?, ?, ?> bridge = usage.getService().createWithNoContents(typeId);
			return (IInternalMDFOutermostPackage)bridge.getGenericExtend();
		}
	}

	public static Collection<MDFObject> getMDFObjectsForXMIIDs(MDFOutermostPackage mop,
			Collection<String> artifactIDs) {
		// IDs with no element are skipped silently, and duplicate IDs collapse, so the result can
		// be smaller than the input.
		Collection<MDFObject> artifacts = new HashSet<>(artifactIDs.size());

		for (String xmiid : artifactIDs) {
			MDFObject elementByXmiId = mop.getElementByXmiId(xmiid);
			if (elementByXmiId != null) {
				artifacts.add(elementByXmiId);
			}
		}

		return artifacts;
	}

	public static boolean attributeOfObjectSupportsNonSetState(MDFObject representedObject, String attributeID) {
		if (representedObject != null) {
			MDFAttributeInfo attributeInfo = null;

			// An unknown attribute makes this throw, which is treated as "cannot be unset".
			try {
				attributeInfo = representedObject.mdfGetClass().mdfGetAttributeInfo(attributeID);
			} catch (IllegalArgumentException e) {
				// the class has no such attribute
			}

			if (attributeInfo != null) {
				return representedObject.mdfCanValueBeNotSet(attributeID);
			}
		}

		return false;
	}

	@Deprecated
	public static boolean isInitialAttributeValue(MDFObject mdfObject, String attributeName, Object value) {
		Object initialValue = mdfObject.mdfGetInitialValue(attributeName);
		// When there is no initial value, an empty string counts as initial; otherwise plain
		// equality decides.
		return initialValue == null && "".equals(value) ? true : Objects.equals(value, initialValue);
	}

	public static MDFOutermostPackage getOutermostPackage(Collection<MDFObject> mdfObjects) {
		// Only the first element is consulted. An empty collection yields null.
		return mdfObjects.isEmpty() ? null : mdfObjects.iterator().next().mdfGetOutermostPackage();
	}

	public static boolean isPresent(MDFObject artifact) {
		return artifact == null ? false : !artifact.mdfIsRemoved();
	}

	/**
	 * True only for a checked-in artifact without requires-shared-lock relations. That case with
	 * such relations logs a warning.
	 */
	public static boolean isCheckedInWithoutRequiresSharedLockRelations(MDFObject object) {
		if (!object.mdfIsCheckedOut()) {
			if (!isRequiresSharedLockArtifact(object)) {
				return true;
			} else {

				Log.warning(
						"Foreign shared lock on a checked-in artifact {0} with xmiid {1} and type {2}. This artifact has requires shared lock relations. So a checkin may not be allowed",
						new Object[] { object.mdfGetName(), object.mdfGetXMIID(), object.mdfGetQualifiedType() });
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isRequiresSharedLockArtifact(MDFObject object) {
		// A null or empty relation collection both count as none.
		return object.mdfGetRequiresSharedLockRelations() != null
				&& !object.mdfGetRequiresSharedLockRelations().isEmpty();
	}

	private static void logMissingArtifactInListIfNecessary(int idx, MDFObject objectInList, MDFObject objectToReplace,
			String relationName) {
		// A negative index means objectToReplace was not found in the list. Only then is an error
		// logged and the model integrity check run.
		if (idx < 0) {
			String deletedObject = Messages.getString("MDFObjectUtil.deletedArtifact");
			String objectInListUUID = isPresent(objectInList) ? objectInList.getUUID() : deletedObject;
			String objectInListXMIID = isPresent(objectInList) ? objectInList.getXMIID() : deletedObject;
			String objectToReplaceUUID = isPresent(objectToReplace) ? objectToReplace.getUUID() : deletedObject;
			String objectToReplaceXMIID = isPresent(objectToReplace) ? objectToReplace.getXMIID() : deletedObject;
			String errorMessage = Messages.getString("MDFObjectUtil.missingArtifactInRelation", objectInListUUID,
					objectInListXMIID, objectToReplaceUUID, objectToReplaceXMIID, relationName);
			Log.errorMessage(errorMessage, new Object[0]);
			ModelUtil.checkModelIntegrity(objectInList.mdfGetOutermostPackage());
		}
	}

	public static void traceMdfObjects(String headInfo, Collection<?> mdfObjects) {
		// The count is appended right after headInfo. Non-MDFObject entries are counted but not
		// listed.
		println("Trace-MDF-Objects - " + headInfo + mdfObjects.size());
		List<String> objectStrings = new ArrayList<>();

		for (Object mdfObject : mdfObjects) {
			if (mdfObject instanceof MDFObject) {
				objectStrings.add(((MDFObject)mdfObject).mdfGetClass().mdfGetMofName() + " " + mdfObject.toString());
			}
		}

		// Sorted so the trace order does not depend on collection iteration order.
		Collections.sort(objectStrings);

		for (String objectString : objectStrings) {
			println("- " + objectString);
		}

	}

	private static void println(String msg) {
		Log.getOriginalSystemOut().println(msg);
	}

	public static Collection<MDFObject> getMultipleRoots(MDFObject mdfObject) {
		Collection<? extends MDFObject> allRoots = mdfObject.mdfGetOutermostPackage().getRoots();
		// Keeps every root of the package that is not a model root.
		List<MDFObject> multipleRoots = (List)allRoots.stream()
				.filter((containerRoot) -> {
					return !containerRoot.mdfIsModelRoot();
				}).collect(Collectors.toList());
		return multipleRoots;
	}

	public static boolean isMarkerAttribute(MDFObject mdfObject, String attributeName) {
		MDFAttributeInfo mdfGetAttributeInfo = getAttributeInfoSafely(mdfObject, attributeName);
		// A missing attribute counts as not a marker.
		if (mdfGetAttributeInfo != null && mdfGetAttributeInfo.isMarkerAttribute()) {
			return true;
		} else {
			return false;
		}
	}

	@SneakyThrows
	public static void loadAllIntoTemporaryScope(MDFOutermostPackage moduleToLoadInto, Collection<String> artifactsToLoad,
			IProgressMonitor progressMonitor) {
		// Duplicate XMI IDs yield one scope root each.
		Set<MDFScopeRoot> newScopeRoots = (Set)artifactsToLoad.stream()
				.map((xmiid) -> {
					return new MDFScopeRoot("", xmiid, true);
				})
				.collect(Collectors.toSet());

		try (IShortTermedServiceUse<IScopeDefinitionService> serviceUsage = new MandatoryOSGiServiceUse(
				moduleToLoadInto.getClass(), IScopeDefinitionService.class)) {
			IScopeDefinitionService scopeService = serviceUsage.getService();
			scopeService.addScopeRootsTemporary(moduleToLoadInto, newScopeRoots, false, progressMonitor);
		}
	}

	public static String getPrimaryLocaleString(Object objValue, MDFOutermostPackage mop) {
		Object objStringValue = objValue;
		if (objValue instanceof IMDFLocalized) {
			IMDFLocalized localizedString = (IMDFLocalized)objStringValue;
			// Localized values resolve to the package's primary locale; anything else is passed on
			// unchanged.
			objStringValue = localizedString.getValue(mop.getPrimaryLocale());
		}

		String value = getStringValue(objStringValue);
		return value;
	}

	public static String getSvnString(MDFObject ob, String attributeName) {
		if (ob != null && attributeName != null) {
			// Unlike attributeOfObjectSupportsNonSetState, an unknown attribute name is not caught
			// here.
			MDFAttributeInfo attInfo = ob.mdfGetClass().mdfGetAttributeInfo(attributeName);
			return getSvnString(ob, attInfo);
		} else {
			return null;
		}
	}

	public static String getSvnString(MDFObject ob, MDFAttributeInfo attInfo) {
		if (ob != null && attInfo != null) {
			Object value = ((InternalMDFObject)ob).mdfGetValueObject(attInfo);
			if (value == null) {
				return null;
			} else if (value instanceof IMDFLocalizedSVNString) {
				IMDFLocalizedSVNString lsvn = (IMDFLocalizedSVNString)value;
				// An SVN-localized string is rendered in its own SVN locale.
				return lsvn.toString(lsvn.getSvnLocale());
			} else {
				return value.toString();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the value held before the write.
	 */
	public static Object setSvnValue(MDFObject ob, String attributeName, Object val) {
		if (ob != null && attributeName != null) {
			MDFAttributeInfo attInfo = ob.mdfGetClass().mdfGetAttributeInfo(attributeName);
			Object value = ((InternalMDFObject)ob).mdfGetValueObject(attInfo);
			// For an SVN-localized old value, the locale is taken from the new value when it is
			// SVN-localized, else from the old value.
			if (value instanceof IMDFLocalizedSVNString) {
				Locale locale = null;
				if (val instanceof IMDFLocalizedSVNString) {
					locale = ((IMDFLocalizedSVNString)val).getSvnLocale();
				} else {
					locale = ((IMDFLocalizedSVNString)value).getSvnLocale();
				}

				((InternalMDFObject)ob).mdfSetValue(attributeName, val, locale);
			} else {
				ob.mdfSetValue(attributeName, val);
			}

			return value;
		} else {
			return null;
		}
	}

	public static IMDFDeletion getDeletionHelper() {
		return MDFLegacyUtilActivator.getDefault().getMDFDeletion();
	}

	/**
	 * Keeps, per artifact, the topmost ancestor reached while every step stays inside the
	 * collection. Example: A contains B contains C, input {B, C}. C climbs to B, whose parent A is
	 * outside, so B is kept; B also yields B; result {B}. An artifact whose chain reaches a
	 * composite root entirely inside the input adds nothing.
	 */
	public static <T extends MDFObject> Set<MDFObject> extractCommonParents(Collection<T> artifacts) {
		Set<MDFObject> extractedCommonParents = new LinkedHashSet<>();

		for (T t_Result : artifacts) {
			MDFObject parent = t_Result.refImmediateComposite();
			MDFObject aChild = t_Result;

			while (parent != null) {
				if (!artifacts.contains(parent)) {
					extractedCommonParents.add(aChild);
					break;
				}

				aChild = parent;
				parent = parent.refImmediateComposite();
			}
		}

		return extractedCommonParents;
	}

	public static Set<String> convertToVersionIds(Collection<? extends MDFObject> idsToCheckin) {
		Set<String> versionIdsToCheckin = new HashSet<>();

		for (MDFObject refObject : idsToCheckin) {
			// Removed artifacts are skipped. Artifacts in the same container share one version ID.
			if (!refObject.mdfIsRemoved()) {
				MDFObject root = refObject.mdfGetMDFContainer().mdfGetRoot();
				versionIdsToCheckin.add(root.mdfGetVersionID());
			}
		}

		return versionIdsToCheckin;
	}

	public static boolean isNameOfNameAttribute(MDFObject artifact, String attributeName) {
		MDFAttributeInfo nameAttr = artifact.mdfGetClass().mdfGetNameAttribute();
		// A class without a name attribute never matches.
		return nameAttr == null ? false : nameAttr.getName().equals(attributeName);
	}

	public static boolean hasReuseInOtherContext(MDFObject object) {
		if (object.mdfIsMDFContainerRoot() && isReUsed(object) && hasContainerType(object)) {
			MContainer<?> myMContainer = object.mdfGetMDFContainer();
			// Walks the instances of this container's type. The first one that is neither this
			// container nor in the same context makes the result true; running out makes it false.
			Iterator instanceIterator = myMContainer.mdfGetContainerType().mdfGetInstances().iterator();

			MContainerInstance otherContainer;
			do {
				if (!instanceIterator.hasNext()) {
					return false;
				}

				otherContainer = (MContainerInstance)instanceIterator.next();
			} while (myMContainer.equals(otherContainer)
					|| isInSameContext(object, (MDFObject)otherContainer.mdfGetRoot()));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null both when the feature is missing and when it is not a relation.
	 */
	public static MDFRelationInfo getRelationInfoIfExists(MDFObject sourceArtifact, String relationName) {
		MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists = sourceArtifact.mdfGetClass()
				.mdfGetFeatureInfoIfFeatureExists(relationName);
		if (mdfGetFeatureInfoIfFeatureExists instanceof MDFRelationInfo) {
			return (MDFRelationInfo)mdfGetFeatureInfoIfFeatureExists;
		} else {
			return null;
		}
	}

	/**
	 * False for removed artifacts, artifacts without a container, and containers without a type.
	 */
	private static boolean hasContainerType(MDFObject object) {
		if (object.mdfIsRemoved()) {
			return false;
		} else {
			MContainer<?> mdfGetMDFContainer = object.mdfGetMDFContainer();
			if (mdfGetMDFContainer == null) {
				return false;
			} else {
				MContainerType<?> mdfGetContainerType = mdfGetMDFContainer.mdfGetContainerType();
				if (mdfGetContainerType != null) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
