package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.concurrent.ICallable;
import aquintos.utilities.io.AuthorityMode;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.IllegalAuthorityCreateException;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.generator.GenerationUniquenessAffixGenerator;

public abstract class AbstractMDFXMIReaderContentHandler extends AbstractMDFXMIReaderHandler {

	protected IMDFModelBridge<?, ?, ?> _bridge;

	private final class PostReadOrderRelationsCallable implements ICallable<Void, RuntimeException> {

		@Override
		public Void call() {
			// Runs only after the whole document is read, so every target that exists at all can
			// be found by its XMIID. Entries whose source was deleted as an incompatible
			// SenderComSpec have already been removed from the map.
			for (Map.Entry<Pair<String, String>, Matcher> e : _orderedRelations.entrySet()) {
				String sourceXMIID = e.getKey().getValue1();
				String roleName = e.getKey().getValue2();
				Matcher matcher = e.getValue();
				// Sources in the authority control set could not be created or modified, or were
				// deleted as participants of a forbidden relation, so their relations are left
				// untouched.
				if (_notCreatedElementsXMIDAuthorityControl.contains(sourceXMIID)) {
					continue;
				}
				MDFObject source = _bridge.getGenericExtend().getElementByXmiId(sourceXMIID);
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) source.mdfGetValue(roleName);
				// #MUTABLECOLLECTION we clear the list, as it may be partially
				// or fully filled from the unordered list
				// it was filled with before
				// no matter if partially (interrupted model?) or fully
				// (complete model overwriting some relations?) we have to
				// take the remaining/ordered element list as the basis
				list.clear();
				MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
				// The matcher is created while reading and find() consumes it, so each entry can
				// be linked only once; a second run of this callable would clear the list and add
				// nothing.
				while (matcher.find()) {
					String xmiid = matcher.group(1);
					MDFObject target = _bridge.getGenericExtend().getElementByXmiId(xmiid);
					if (target != null) {
						if (isSenderComSpecCompatible(xmiid, relationInfo)) {
							list.add(target);
						} else {
							addIllegalArgumentError(target, roleName);
						}
					} else if (!_notCreatedElementsXMIDAuthorityControl.contains(xmiid)) {
						addError(ReaderErrorType.UNKNOWN_ID, ResultStatus.createError(MessageFormat
								.format("Could not find artifact with XMIID {0}, relation {1} from artifact with XMIID {2} not set", xmiid, roleName, sourceXMIID)));
					}
				}
			}
			return null;
		}
	}

	/**
	 * Keyed by (source XMIID, role name). A second value for the same role of the same source
	 * replaces the earlier matcher, so only the last one is linked.
	 */
	protected Map<Pair<String, String>, Matcher> _orderedRelations = new HashMap<>();
	protected Set<String> _errorXmiids = new HashSet<>();
	/**
	 * <code>true</code> if elements are loaded with the revision branch being
	 * fixed for non-version objects.
	 */
	protected boolean _fixRevisionBranch;
	protected AuthorityMode _authorityMode;
	protected boolean _ignoreNewestRevisionFlag;
	protected RobustModeSkippedElementsReport _robustModeReport = null;
	/**
	 * Holds all XMIIDs of MDFObjects that already exist but cannot be modified
	 * b/c of a missing authority <p>
	 * Used as control parameter to skip reading of not authorised relations and
	 * relation targets
	 */
	private Set<String> _notCreatedElementsXMIDAuthorityControl = new HashSet<>();
	/**
	 * Holds a set of all imported {@link SenderComSpec} instances that are not
	 * compatible for composite relations (<i>to</i> the root {@link Sender},
	 * {@link ReceiverComSpec} <i>to</i> the {@link AssemblyConnection}).
	 * <p>
	 * Filled when reading the content. Used as a control parameter to skip
	 * following assignments to the specified ones since they will be deleted.
	 */
	private Set<String> _senderComSpecXMIIds = new HashSet<>();
	
	private final MultiValueSetMap<String, String> _changedBranches = new MultiValueSetMap<>();

	@Override
	@SneakyThrows
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		// The element itself is ignored. Elements nested in it are still passed to startElement on
		// their own.
		if (localName.contains(".")) {
			// TODO no idea how to handle that?
			// it looks like lemon gives the package as node name, so if you
			// embed the artifact the process has to be the other way round
			return;
		}
		// With authority disabled, management stays switched off only while this element loads.
		// try-with-resources switches it back on even when loading throws.
		if (AuthorityMode.DISABLED.equals(_authorityMode)) {
			IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) _bridge.getGenericExtend();
			try (MDFAutoCloseable finishedLoading = outermostPackage.execWithAuthorityManagementDisabled()) {
				loadElement(uri, localName, atts);
			}
		} else {
			loadElement(uri, localName, atts);
		}
	}
	
	private void loadElement(String uri, String localName, Attributes atts) {
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) _bridge.getGenericExtend();
		// All element creation runs inside the package's model-loading states. Fixing the revision
		// branch is an extra wrapper used only when _fixRevisionBranch is set.
		outermostPackage.runWithNecessaryStatesForModelLoading(() -> {
			if (_fixRevisionBranch) {
				outermostPackage.runWithFixingRevisionBranch4NonVersionObjects(() -> {
					internalStartElement(uri, localName, atts);
					return null;
				});
			} else {
				internalStartElement(uri, localName, atts);
			}
			return null;
		});
	}

	protected void internalStartElement(String uri, String localName, Attributes atts) {
		String nsURI = uri;
		// Lemon uses another URI in modeled projects than the one provided by
		// the class generation. The following condition causes the reverse URI
		// to fit the class generation.
		if (uri != null) {
			// Only the lookup namespace is cleared. Error messages still show the original URI.
			if ("omg.org/UML/1.4".equals(uri)) {
				nsURI = null;
			}
		}
		// the module with the name __3TierConnectionData caused some problems,
		// because of the modelName and methodName that start with a number
		String usedLocalName = localName;
		if ("__3TierConnectionData".equals(localName)) {
			usedLocalName = "3TierConnectionData";
		}
		try {
			// uri is passed on for error messages, nsURI for the class lookup.
			buildMDFObject(uri, atts, nsURI, usedLocalName);
		} catch (GModelBridgeException e) {
			Log.logException(e.getMessage(), e);
			addError(ReaderErrorType.UNKNOWN_CLASS, ResultStatus.createError(MessageFormat
					.format("Could not find class for localName: ''{0}'' with nsURI: ''{1}''", usedLocalName, uri)));
		}
	}

	protected void buildMDFObject(String uri, Attributes atts, String nsURI, String usedLocalName) throws GModelBridgeException {

		buildMDFObject(uri, atts, nsURI, usedLocalName, false);
	}

	/**
	 * In robust mode an unknown type is retried once with its affix stripped. guaranteeNoAffix
	 * marks that retry, so a second failure records the type as skipped instead of recursing
	 * again.
	 */
	private void buildMDFObject(String uri, Attributes atts, String nsURI, String usedLocalName,
			boolean guaranteeNoAffix)
			throws GModelBridgeException {

		MDFObject mdfObject = null;
		String xmiid = null;
		try {

			mdfObject = _bridge.createMDFObjectByName(usedLocalName, nsURI);
		} catch (IllegalAuthorityCreateException e) {
			// Only ENABLED_CONTINUE_ON_RESTRICTION swallows the restriction. The XMIID is then
			// recorded, so the element is later skipped without an UNKNOWN_CLASS error. Without an
			// ID attribute xmiid stays null, and the error is reported below.
			if (!_authorityMode.equals(AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION)) {
				throw e;
			}
			// search xmiid to skip further processing
			xmiid = findXMIID(atts);
		} catch (NullPointerException e) {

			// A NullPointerException from the bridge is taken as an unknown type. It is handled
			// only in robust mode.
			if (!isRobustMode()) {
				throw e; // piping in prior to robust mode, unchanged
			}

			if (guaranteeNoAffix) {
				_robustModeReport.addSkippedType(usedLocalName);
			} else {
				// normal execution path if until here the unaffixed type was not found
				String usedLocalNameWithoutAffix = GenerationUniquenessAffixGenerator.stripAffix(usedLocalName);
				buildMDFObject(uri, atts, nsURI, usedLocalNameWithoutAffix, true);
			}
			return;
		}

		if (mdfObject != null) {
			setAttributesAndRelations(mdfObject, atts);
		} else if (!_notCreatedElementsXMIDAuthorityControl.contains(xmiid)) {
			addError(ReaderErrorType.UNKNOWN_CLASS, ResultStatus.createError(MessageFormat
					.format("Could not find class for localName: ''{0}'' with nsURI: ''{1}''", usedLocalName, uri)));
		}
	}

	/**
	 * Only the first ID attribute counts. Finding it also puts the XMIID into the authority
	 * control set.
	 */
	private String findXMIID(Attributes atts) {
		String xmiid = null;
		for (int i = 0; i < atts.getLength(); i++) {
			String attrName = atts.getQName(i);
			if (isXMIIDAttribute(attrName)) {
				xmiid = getXMIID(atts.getValue(i));
				// control parameter
				_notCreatedElementsXMIDAuthorityControl.add(xmiid);
				break;
			}
		}
		return xmiid;
	}

	private void setAttributesAndRelations(MDFObject mdfObject, Attributes atts) {

		int numberOfAttributes = atts.getLength();

		Map<MDFFeatureInfo, Object> attributeList = new HashMap<>();
		Map<MDFAttributeInfo, String> markerList = new HashMap<>();
		String xmiidToSet = null;
		String uuidToSet = null;
		String checkoutString = null;
		String newestRevisionString = null;
		for (int i = 0; i < numberOfAttributes; i++) {
			String qName = atts.getQName(i);
			if (qName == null) {
				continue;
			}
			String value = atts.getValue(i);
			// Empty attribute values are treated like absent ones.
			if (value != null && value.isEmpty()) {
				value = null;
			}
			// ID, UUID, checkout and latest attributes are consumed here and never reach feature
			// lookup.
			if (isXMIIDAttribute(qName)) {
				xmiidToSet = getXMIID(value);
				continue;
			} else if (isXMIUUIDAttribute(qName)) {
				uuidToSet = value;
				continue;
			} else if ("gmd.checkout".equals(qName)) {
				checkoutString = value;
				continue;
			} else if ("gmd.latest".equals(qName)) {
				newestRevisionString = value;
				continue;
			}

			readAttributeValue(mdfObject, qName, attributeList, markerList, value);
		}

		// The object was deleted as a duplicate, so no UUID, attributes or markers are applied.
		if (!setXMIID(mdfObject, xmiidToSet, uuidToSet)) {
			return;
		}

		setValuesAndReadOtherAttributes(mdfObject, attributeList, markerList, xmiidToSet, uuidToSet, checkoutString, newestRevisionString);
	}

	private void setValuesAndReadOtherAttributes(MDFObject mdfObject, Map<MDFFeatureInfo, Object> attributeList,
			Map<MDFAttributeInfo, String> markerList, String xmiidToSet, String uuidToSet, String checkoutString, String newestRevisionString) {
		// A model root without a UUID disables UUIDs for the whole outermost package. This happens
		// before any UUID is set on the object below.
		if (mdfObject.mdfIsModelRoot() && uuidToSet == null) {
			((IInternalMDFOutermostPackage) _bridge.getGenericExtend()).disableUUIDs();
		}
		if (uuidToSet != null) {
			mdfObject.mdfSetUUID(uuidToSet);
		} else {
			mdfObject.mdfSetUUID(UUIDFactory.createUUID());
		}
		if (checkoutString != null) {
		    // Only the exact text "true" counts as checked out. "TRUE" or "yes" sets the status to
		    // false, and a missing attribute leaves it unchanged.
		    boolean checkout = Boolean.TRUE.toString().equals(checkoutString);
			mdfObject.setCheckoutStatus(checkout);
		}
		// With _ignoreNewestRevisionFlag set, the stored flag is ignored entirely.
		if (newestRevisionString != null && !_ignoreNewestRevisionFlag) {
		    boolean newestRevision = Boolean.TRUE.toString().equals(newestRevisionString);
            mdfObject.setNewestRevisionStatus(newestRevision);
        }

		// process attributes ...
		processReadAttributes((InternalMDFObject) mdfObject, attributeList, xmiidToSet);

		// ... and markers afterwards, to have all relations set
		if (!_notCreatedElementsXMIDAuthorityControl.contains(xmiidToSet)) {
			// The object may end up with a different UUID than the one read. Only in that case is
			// a branch change recorded.
			if (uuidToSet != null) {
				String newUuid = mdfObject.getUUID();
				if (!newUuid.equals(uuidToSet)) {
					// Markers are skipped for objects that entered the control set, which can also
					// happen while their own attributes are processed.
					handleChangedUuid(uuidToSet, newUuid);
				}
			}
			processReadMarkers(mdfObject, markerList);
		}
	}
	
	private void handleChangedUuid(String originalUuid, String newUuid) {
		// A change is recorded only when both UUIDs carry a branch part and the two parts differ.
		// One original branch can map to several new branches.
		String originalBranch = ComposedUUIDParser.parseComposedUUID(originalUuid).getBranchUUID();
		String newBranch = ComposedUUIDParser.parseComposedUUID(newUuid).getBranchUUID();
		if (originalBranch != null && newBranch != null && !originalBranch.equals(newBranch)) {
			_changedBranches.put(originalBranch, newBranch);
		}
	}
	
	/**
	 * @return the branch changes recorded while reading, must not be modified
	 */
	public IMultiValueMap<String, String> getChangedBranches() {
		// This is the live map and keeps changing while reading goes on.
		return _changedBranches;
	}

	/**
	 * Sets the XMIID of the given object. If the XMIID is already used by an
	 * artifact with the same UUID, the given object is deleted as duplicate.
	 *
	 * @param mdfObject
	 * @param xmiidToSet
	 * @param uuidToSet
	 * @return {@code false} if the given object was deleted as duplicate
	 */
	private boolean setXMIID(MDFObject mdfObject, String xmiidToSet, String uuidToSet) {
		try {
			mdfObject.mdfSetXmiId(xmiidToSet);
		} catch (MDFDuplicateXMIIDException e) {
			Log.logException(e.getMessage(), e);
			MDFObject alreadyExistingArtifact = mdfObject.mdfGetOutermostPackage().getElementByXmiId(xmiidToSet);
			// A clash is resolved by deleting the new object only if the existing artifact has the
			// same UUID. With a different UUID the exception is only logged, the method returns
			// true, and the object keeps being filled.
			if (alreadyExistingArtifact != null && alreadyExistingArtifact.getUUID().equals(uuidToSet)) {
				// delete duplicate
				mdfObject.mdfDeleteInContext();
				// no duplicate reported if one parent is in error xmiids
				for (MDFObject parent = alreadyExistingArtifact.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
					if (_errorXmiids.contains(parent.getXMIID())) {
						return false;
					}
				}
				_errorXmiids.add(xmiidToSet);
				addError(
						ReaderErrorType.DUPLICATE_ID,
						ResultStatus.createError(MessageFormat.format("Duplicate artifact found - XMIID {0} UUID {1}", alreadyExistingArtifact.getXMIID(),
								alreadyExistingArtifact.getUUID())));
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the given String represents a XMI UUID attribute.
	 *
	 * @param attributeName The {@link String} representation of an attribute to
	 *            check.
	 * @return If the given {@link String} represents a XMI UUID attribute.
	 */
	protected abstract boolean isXMIUUIDAttribute(String attributeName);

	/**
	 * Checks if the given String represents a XMI ID attribute.
	 *
	 * @param attributeName The {@link String} representation of an attribute to
	 *            check.
	 * @return If the given {@link String} represents a XMI ID attribute.
	 */
	protected abstract boolean isXMIIDAttribute(String attributeName);

	/**
	 * Reads out the value of the specified {@link String}attribute for the
	 * specified mdfObject and adds it to the specified {@link Map} of attribute
	 * values.
	 * <p>
	 * {@link MDFMarkerAttributeInfo} are, on the other hand, not added to this
	 * map, but rather to a separate {@link Map} for markers.
	 *
	 * @param mdfObject The mdfObject for which to read the specified attribute
	 *            value.
	 * @param attrName The attribute for which to read out the value.
	 * @param attributeList The {@link Map} containing all attributes read so
	 *            far.
	 * @param markerList The {@link Map} containing all marker attributes read
	 *            so far.
	 * @param value The value of the attribute to read out.
	 */
	private void readAttributeValue(MDFObject mdfObject, String attrName, Map<MDFFeatureInfo, Object> attributeList, Map<MDFAttributeInfo, String> markerList,
			String value) {
		// A middle dot splits a localized attribute, so "name·de" gives attribute "name" with
		// locale text "de". A dot at index 0 is not a split, and the whole name is used as is.
		int localeSplit = attrName.indexOf('·');
		String parsedAttributeName;
		Object parsedValue;
		if (localeSplit > 0) {
			parsedAttributeName = attrName.substring(0, localeSplit);
			Locale locale = MDFObjectUtil.convertToLocale(attrName.substring(localeSplit + 1));
			parsedValue = new MDFLocalizedBuilder(locale, value);
		} else {
			parsedAttributeName = attrName;
			parsedValue = value;
		}
		MDFFeatureInfo featureInfo = mdfObject.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(parsedAttributeName);
		if (featureInfo == null) {
			// Outside robust mode an unknown feature only produces a warning, and the attribute is
			// dropped.
			if (!isRobustMode()) {
				// not the robust (= just skip this) case
				// proceed & provoke error
				addIllegalArgumentError(mdfObject, parsedAttributeName);
				return;
			}

			// skipping mode: try a lookup using a potential affix. if null:
			featureInfo = mdfObject.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(GenerationUniquenessAffixGenerator.stripAffix(parsedAttributeName));
			if (featureInfo == null) {
				_robustModeReport.addSkippedAttribute(mdfObject.mdfGetClass().mdfGetQualifiedMofName(), parsedAttributeName);

				// skip (= forget about this attribute)
				return;
			}
			// otherwise go on with this feature
		}

		if (featureInfo instanceof MDFMarkerAttributeInfo) {
			// Markers keep the raw value, even if the attribute carried a locale suffix.
			markerList.put((MDFMarkerAttributeInfo) featureInfo, value);
		} else if (parsedValue instanceof MDFLocalizedBuilder) {
			// Several locale variants of one feature are merged into a single builder, so they end
			// up in one localized value.
			attributeList.merge(featureInfo, parsedValue, MDFLocalizedBuilder::merge);
		} else {
			// For a plain attribute read twice, the later value wins.
			attributeList.put(featureInfo, parsedValue);
		}
	}

	/**
	 * Processes the attributes of the given mdfObject in terms of writes/sets
	 * them by using the given {@link IMDFModelBridge} implementation of the
	 * corresponding ModelType to create/write the needed model type specific
	 * representation.
	 *
	 * @param mdfObject The mdfObject which attributes should be processed.
	 * @param attributeList The list of all attributes set on the mdfObject.
	 * @param xmiidToSet The XMIID of the mdfObject which attributes should be
	 *            processed.
	 */
	private void processReadAttributes(InternalMDFObject mdfObject, Map<MDFFeatureInfo, Object> attributeList, String xmiidToSet) {

		for (Map.Entry<MDFFeatureInfo, Object> entry : attributeList.entrySet()) {
			// Setting an attribute may delete the object. Since the map is a HashMap, which
			// attributes were applied before that point depends on iteration order.
			if (mdfObject.mdfIsRemoved()) {
				// Model elements may be deleted as side effect based on the value of the attributes
				break;
			}
			MDFFeatureInfo featureInfo = entry.getKey();

			// special handling of localized values
			if (entry.getValue() instanceof MDFLocalizedBuilder) {
				IMDFLocalized<?> localizedValue = ((MDFLocalizedBuilder) entry.getValue()).createLocalizedValue(featureInfo, mdfObject);
				mdfObject.mdfSetValueObject(featureInfo, localizedValue);
				continue;
			}
			
			// Non-localized values are always stored as String or null, so this cast holds.
			String value = (String) entry.getValue();
			handleAttributeRelationAndValue(mdfObject, xmiidToSet, featureInfo, value);
		}
	}

	private void handleAttributeRelationAndValue(InternalMDFObject mdfObject, String xmiidToSet, MDFFeatureInfo featureInfo, String value) {
		if (featureInfo instanceof MDFRelationInfo) {
			MDFRelationInfo relationInfo = (MDFRelationInfo) featureInfo;
			if (relationInfo.isToTargetMultiple()) {
				if (relationInfo.isToTargetIsComposite()) {
					// we don't need any composite relation
					// composite relations are initially filled by nested XMI
					// entities
					// these already have all the needed information like owner
					// the in
					// read ("xmi.id" and "gmd.owner") extra attribute relation
					// needs to be
					// handled as strictly back-reference only!
					return;
				}
				// inline __AND__ (sub) model case
				// still have to deal with consistency with LEMON with the
				// &#10;-references and with the "if contained by a (sub)model"
				// special case & gmd.contains relation
				buildMultiTargetRelation(mdfObject, xmiidToSet, relationInfo, value);
			} else {
				// TODO here is place for compatibility layer with LEMON for to
				// single relation "&#10;-entities"?
				// I cannot remember any case yet so just leaving it open here
				buildSingleTargetRelation(mdfObject, xmiidToSet, relationInfo, value);
			}
		} else {
			// we now can only have simple attribute
			buildAttributeForObject(mdfObject, featureInfo, value);
		}
	}

	private void buildAttributeForObject(InternalMDFObject mdfObject, MDFFeatureInfo curFeatureInfo, String value) {
		try {
			MDFAttributeInfo attributeInfo = (MDFAttributeInfo) curFeatureInfo;
			_bridge.writeAttributeOnObject(value, mdfObject, attributeInfo);
		} catch (IllegalArgumentException e) {
			Log.logException(e.getMessage(), e);
			addIllegalArgumentError(mdfObject, curFeatureInfo);
		}
	}

	private void buildSingleTargetRelation(InternalMDFObject mdfObject, String xmiidToSet, MDFRelationInfo relationInfo, String value) {

		String xmiid = getXMIID(value);
		// This may delete the current object, so the removal check below must come after it.
		handleSenderComSpecArtifacts(xmiid, xmiidToSet, relationInfo);
		MDFObject targetElement = _bridge.getGenericExtend().getElementByXmiId(xmiid);
		// Any of these conditions skips the assignment. In ENABLED_CONTINUE_ON_RESTRICTION mode, a
		// target blocked by authority also gets the current object deleted.
		if (mdfObject.mdfIsRemoved() || targetElement == null || _senderComSpecXMIIds.contains(xmiidToSet)
				|| !isSenderComSpecCompatible(xmiid, relationInfo)) {
			if (AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION.equals(_authorityMode)
					&& _notCreatedElementsXMIDAuthorityControl.contains(xmiid)) {
				// delete participant of not allowed relation
				deleteCreatedMDFObject(xmiidToSet);
			}
			return;
		} 
		// if no error occurred, set the target element
		
		// here, it is that simple ;)
		mdfObject.mdfSetValue(relationInfo.getName(), targetElement);
	}

	private void buildMultiTargetRelation(InternalMDFObject mdfObject, String xmiidToSet, MDFRelationInfo relationInfo, String value) {

		// Each find() yields one target XMIID in group 1. An empty value yields none.
		Matcher matcher = _gsidPattern.matcher(value == null ? "" : value);

		// TODO ordered should only be relevant for multitarget relations, but
		// is anyhow true or false, we just don't bother
		// need to be lazy on the matcher, because removal of dependend objects
		// alongside created relations which cause the order to be part of a
		// composite relation change is not allowed and would throw exceptions
		// anyways
		if (relationInfo.isToTargetIsOrdered()) {
			// ordered case
			// lazy: merely add to ordered relations, so that we can later link
			// them after all artifacts have been read
			_orderedRelations.put(new Pair<String, String>(mdfObject.getXMIID(), relationInfo.getName()), matcher);
		} else {
			// unordered case
			buildMultiTargetRelationUnordered(mdfObject, xmiidToSet, relationInfo, matcher);
		}
	}

	@SuppressWarnings("unchecked")
	private void buildMultiTargetRelationUnordered(InternalMDFObject mdfObject, String xmiidToSet,
			MDFRelationInfo relationInfo, Matcher matcher) {
		// unordered relations are linked directly while reading
		
		Collection<MDFObject> collection = (Collection<MDFObject>) mdfObject.mdfGetValue(relationInfo.getName());
		while (matcher.find()) {
			String xmiid = matcher.group(1);
			MDFObject targetElement = _bridge.getGenericExtend().getElementByXmiId(xmiid);
			if (targetElement != null && isSenderComSpecCompatible(xmiid, relationInfo)) {
				boolean add = true;
				// A self-reference is added only once. Whether other repeated targets are repeated
				// in the collection depends on the collection itself.
				if (targetElement == mdfObject) {
					/* 
					 * reference to the object itself -> only add it if it is
					 * not already contained
					 */
					add = !collection.contains(targetElement);
				}
				if (add) {
					collection.add(targetElement);
				}
			} else {
				if (AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION.equals(_authorityMode)
						&& _notCreatedElementsXMIDAuthorityControl.contains(xmiid)) {
					// delete whole object if not allowed relation
					// found as part of an unordered relation
					deleteCreatedMDFObject(xmiidToSet);
					// The source has just been deleted, so the remaining targets are not linked.
					break;
				}
			}
		}
	}

	/**
	 * Processes the specified markers for the given mdfObject, using the
	 * specified {@link IMDFModelBridge} implementation of the corresponding
	 * ModelType to create/write the needed model type specific representation.
	 *
	 * @param mdfObject The mdfObject for which to read out the given markers.
	 * @param markerList The {@link Map} of markers to read out.
	 */
	private void processReadMarkers(MDFObject mdfObject, Map<MDFAttributeInfo, String> markerList) {
		for (Map.Entry<MDFAttributeInfo, String> entry : markerList.entrySet()) {
			MDFAttributeInfo attributeInfo = entry.getKey();
			String value = entry.getValue();
			try {
				_bridge.writeAttributeOnObject(value, mdfObject, attributeInfo);
			} catch (IllegalArgumentException e) {
				Log.logException(e.getMessage(), e);
				addIllegalArgumentError(mdfObject, attributeInfo);
			}
		}
	}

	private void addIllegalArgumentError(MDFObject mdfObject, Object attributeIdentifier) {
		String errorMessage = "Illegal argument - Could not read feature {0} for object with UUID {1}";
		IStatus status = ResultStatus.createWarning(MessageFormat.format(errorMessage, attributeIdentifier, mdfObject.getUUID()));
		// Every such problem is stored as a warning status under ILLEGAL_ARGUMENT. For
		// SenderComSpec objects it is also logged right away.
		if ("SenderComSpec".equals(mdfObject.mdfGetClass().mdfGetMofName())) {
			Log.log(status);
		}
		addError(ReaderErrorType.ILLEGAL_ARGUMENT, status);
	}

	private void deleteCreatedMDFObject(String targetXMIid) {
		// check if the element was already created
		MDFObject mdfObject = (MDFObject) _bridge.getModelElementByXMIID(targetXMIid);
		// remove it if it exists
		if (mdfObject != null) {
			// control parameter
			List<MDFObject> childrenToDelete = new ArrayList<>();
			// collect all composite dependent children
			MDFObjectUtil.getAllChildrenRecursive(mdfObject, childrenToDelete);
			// add them to the blacklist
			for (MDFObject mdfObject2 : childrenToDelete) {
				// Children are collected and recorded before the delete, while the composite tree
				// can still be walked from the object.
				_notCreatedElementsXMIDAuthorityControl.add(mdfObject2.getXMIID());
			}
			// delete them
			mdfObject.mdfDeleteInContext();
		}
		// prevent the creation of the new element in the future (when it occurs again)
		_notCreatedElementsXMIDAuthorityControl.add(targetXMIid);
	}
	
	/**
	 * Handles {@link SenderComSpec} artifacts found as an endpoint of a
	 * composite relation.
	 * <p>
	 * If the currently handled element already exists and the referenced
	 * element is not compatible with the relation, or the currently handled
	 * element was already marked, it is deleted, marked and its pending ordered
	 * relations are dropped.
	 *
	 * @param xmiid the xmiid of the referenced element
	 * @param xmiidToSet the xmiid of the relation end that is currently handled
	 * @param relationInfo
	 *
	 */
	private void handleSenderComSpecArtifacts(String xmiid, String xmiidToSet, MDFRelationInfo relationInfo) {
		// Only composite relations are checked. When the referenced element is already marked, the
		// current one is marked too, so the mark spreads along composite chains.
		if (relationInfo.isToTargetIsComposite()) {
			if (_senderComSpecXMIIds.contains(xmiid)) {
				_senderComSpecXMIIds.add(xmiidToSet);
			}
			MDFObject mdfObject = // search the object we're currently setting
					_bridge.getGenericExtend().getElementByXmiId(xmiidToSet);
			// if the element already exists and is not compatible for composite relations, prevent the assignment (= delete it)
			if (mdfObject != null && (!isSenderComSpecCompatible(xmiid, relationInfo) || _senderComSpecXMIIds.contains(xmiidToSet))) {
				mdfObject.mdfDeleteInContext();
				_senderComSpecXMIIds.add(xmiidToSet);
				// also prevent linking it later via ordered relations
				_orderedRelations.entrySet().removeIf(e -> e.getKey().getValue1().equals(xmiidToSet));
			}
		}
	}

	/**
	 * @param xmiid the xmiid of the object to import
	 * @param relationInfo the {@link MDFRelationInfo} of the relation we want to handle
	 * @return false only if the object is a {@link SenderComSpec} that is not an instance of the feature type of the relation;
	 *         true otherwise, also if the object could not be found
	 */
	private boolean isSenderComSpecCompatible(String xmiid, MDFRelationInfo relationInfo) {
		MDFObject senderComSpec = _bridge.getGenericExtend().getElementByXmiId(xmiid);
		if (senderComSpec != null && "SenderComSpec".equals(senderComSpec.mdfGetClass().mdfGetMofName())) {
			// Returns false only for a SenderComSpec that is not an instance of the relation's
			// feature type. Unknown XMIIDs count as compatible.
			return relationInfo.getFeatureType().isInstance(senderComSpec);
		}
		return true;
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getBridge() {
		return _bridge;
	}

	@Override
	@SneakyThrows
	public void contentFinished() {
		if (isRobustMode()) {
			Log.printInfoText(_robustModeReport.toString());
		}
		
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) _bridge
				.getGenericExtend();
		
		// Post-read linking runs under the same authority settings as reading, so ordered
		// relations are linked with the same rights as the elements were created with.
		if (AuthorityMode.DISABLED.equals(_authorityMode)) {
			try (var finishedLoading = outermostPackage.execWithAuthorityManagementDisabled()) {
				outermostPackage.runWithNecessaryStatesForModelLoading(new PostReadOrderRelationsCallable());
			}
		} else {
			outermostPackage.runWithNecessaryStatesForModelLoading(new PostReadOrderRelationsCallable());
		}

	}

	public Optional<RobustModeSkippedElementsReport> getRobustModeSkippedElementsReport() {
		return Optional.ofNullable(_robustModeReport);
	}

	private boolean isRobustMode() {
		// Robust mode is on exactly when a skip report exists. The report must be non-null
		// wherever skipped types or attributes are added.
		if (_robustModeReport != null) {
			return true;
		}
		return false;
	}
}
