package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;
import aquintos.utilities.caching.TempCacheRegistry;
import aquintos.utilities.collections.Ref;
import aquintos.utilities.string.StringUtil;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;
import com.vector.annotations.obfuscation.Keep;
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.SimpleDate;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.checkout.CheckoutBranchNameProviderServiceLocator;

@Keep
public class MDFObjectUtil {

	private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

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
					MDFObject mdfObject = (MDFObject) iterator.next();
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
	 * Each thread gets its own SimpleDateFormat because that class is not thread-safe.
	 */
	private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm"));
	private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy"));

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

}
