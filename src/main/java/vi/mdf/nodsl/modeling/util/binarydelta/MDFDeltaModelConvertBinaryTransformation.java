package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.IDeltaModel;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.io.IBinaryWriter;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.deltamodel.io.UUIDToXMIID;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.utilities.collections.AbstractMultiValueMap;
import aquintos.utilities.collections.HashSet;
import aquintos.utilities.collections.Triple;
import aquintos.utilities.concurrent.ICallable;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.IAuthorityRepositoryService;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.RunStates;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.status.nodsl.base.IResultStatus;

/**
 * <p>Eine Klasse, die ein MDFObjektnetz in seine binäre Darstellung überführt.</p>
 * <p>Die Umwandlung kann hierbei sowohl die gesamte
 * Objektrepräsentation umfassen, als auch nur die, die auf Grund der Änderungen
 * am Deltamodel überführt werden müssen.</p>
 * <p>Das übertragen der Deltainformationen in das Ausgabeformat ist eigentlich nur ein Zwischenschritt,
 * im Prinzip geht es nur darum, alle Elemente, die zur Beschreibung der Delta-Situation erforderlich sind, zu sammeln
 * und in eine binäre Form zu überführen (gleichsam zu "serialisieren").</p>
 */
public class MDFDeltaModelConvertBinaryTransformation
{
	/**
	 * Default DB model UUID used when no other one is given.
	 */
	public static final String         DEFAULT_DB_MODEL_UUID                 = "-";

	/**
	 * DISABLED writes everything. ENABLED skips invisible added objects and drops relations to
	 * invisible targets. The proxy mode keeps such relations flagged and also records changed
	 * objects that were not written.
	 */
	public enum AuthorityMngMode {
		AUTHORITY_MANAGEMENT_DISABLED,
		AUTHORITY_MANAGEMENT_ENABLED,
		AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY
	}
	
	
	private String _dbModelUUID = DEFAULT_DB_MODEL_UUID;
	private VisibleUntilRootChecker _checker = new VisibleUntilRootChecker();
	private AuthorityMngMode _authorityMngtModeForConvert;
	
	// List of triples<uuid, xmiid, visibilityFlag>, 
	// where visibilityFlag says if element is visible (accessible) by Source if true or Destination else.  
	private Collection<Triple<String, String,  Boolean>> _uuidToXmiid = new ArrayList<Triple<String, String, Boolean>>();
	/**
	 * Recreated at the start of each conversion.
	 */
	private Collection<UUIDInvisibleToParentUUID> _noReadAccessUUIDs;



// +++++++++++++++++++++ PUBLIC METHODS +++++++++++++++++++++++++++++++++++++++

	/**
	 * Konvertiert ein MDF Objektnetz in sein binäres Äquivalent.
	 *
	 * @param theMDFOutermostPackage Ausgangsobjekt der Umwandlung
	 * @return Binäre Darstellung des Modells
	 */
	public IResultStatus<IBinaryModelWrapper> convert(IOutermostPackage<MDFObject> theMDFOutermostPackage)
	{
		IBinaryModelWrapper result = new BinaryModelWrapper();

		IStatus status = convert(theMDFOutermostPackage, result, DEFAULT_DB_MODEL_UUID);

		return ResultStatus.createResultStatus(status, result);
	}

	public IStatus convert(final IDeltaModel theMDFDeltamodel, final IOutermostPackage theMDFOutermostPackage, final IBinaryModelWrapper theBinaryModelWrapper)
	{
		// Converts with authority management disabled and without lock filtering.
		return convert(theMDFDeltamodel, theMDFOutermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED, createWriter(theBinaryModelWrapper), false); 
	}

	/**
	 * @param theMDFDeltamodel
	 * @param theMDFOutermostPackage
	 * @param theBinaryWriter
	 * @return
	 */
	public IStatus convert(final MDFDeltamodel theMDFDeltamodel, final MDFOutermostPackage theMDFOutermostPackage, final IBinaryWriter theBinaryWriter)
	{
		return convert(theMDFDeltamodel, (IOutermostPackage) theMDFOutermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED, theBinaryWriter, false); 
	}
	
	public IStatus convert(final IOutermostPackage<MDFObject> theMDFOutermostPackage, final IBinaryModelWrapper theBinaryModelWrapper) {
		return convert(theMDFOutermostPackage, theBinaryModelWrapper, DEFAULT_DB_MODEL_UUID);
	}
	
	public IStatus convert(final IOutermostPackage<MDFObject> theMDFOutermostPackage, final IBinaryModelWrapper theBinaryModelWrapper, AuthorityMngMode authorityMngtMode)
	{
		_dbModelUUID = DEFAULT_DB_MODEL_UUID;
		
		MDFDeltamodel theMDFDeltamodel = new MDFDeltamodel();
		MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) theMDFOutermostPackage;
		
		// Every loaded UUID is marked as created, so the whole object network is written, not just
		// changes.
		theMDFDeltamodel.addUUIDsOfCreatedObjects(mdfOutermost.getUUID2MDFObject().keySet());
		theMDFDeltamodel.addToChangedVariants(((MDFOutermostPackage)theMDFOutermostPackage).getBranchesUuid2NameMap());
		theMDFDeltamodel.addToContextUUIDToReplacement(((MDFOutermostPackage)theMDFOutermostPackage).getContextUUIDReplacementsMap());
		
		return convert(theMDFDeltamodel, theMDFOutermostPackage, authorityMngtMode, createWriter(theBinaryModelWrapper), false); 
	}
	
	/**
	 * Konvertiert ein MDF Objektnetz in sein binäres Äquivalent.
	 * Diese Instanz der Converter Klasse wird mit einer DBModel UUID parametrisiert.
	 *
	 * @param theMDFOutermostPackage Ausgangsobjekt der Umwandlung
	 * @return Status der Umwandlung
	 */
	public IStatus convert(final IOutermostPackage<MDFObject> theMDFOutermostPackage, final IBinaryModelWrapper theBinaryModelWrapper, String theDBModelUUID)
	{
		// Only these package-based overloads assign the DB model UUID. The delta-model overloads
		// write whatever value the instance already holds.
		_dbModelUUID = theDBModelUUID;
		
		MDFDeltamodel theMDFDeltamodel = new MDFDeltamodel();
		MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) theMDFOutermostPackage;
		
		theMDFDeltamodel.addUUIDsOfCreatedObjects(mdfOutermost.getUUID2MDFObject().keySet());
		theMDFDeltamodel.addToChangedVariants(((MDFOutermostPackage)theMDFOutermostPackage).getBranchesUuid2NameMap());
		theMDFDeltamodel.addToContextUUIDToReplacement(((MDFOutermostPackage)theMDFOutermostPackage).getContextUUIDReplacementsMap());
		
		// This overload always converts with authority management enabled.
		return convert(theMDFDeltamodel, theMDFOutermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED, createWriter(theBinaryModelWrapper), false); 
	}
	

	/**
	 * Erzeugt ein neues IBinaryWriter Object aus dem übergebenen WrapperTyp
	 *
	 * @param theBinaryModelWrapper Wrapper-Objekt, welches das erzeugte binäre Format eines Modells beinhalten soll
	 *
	 * @return neuer BinaryWriter
	 * @throws UncheckedIOException bei allen Fehlern, die im Rahmen der Erzeugung des Schreibobjektes auftreten
	 */
	private static IBinaryWriter createWriter(IBinaryModelWrapper theBinaryModelWrapper)
	{
		try
		{
			// An IOException is rethrown unchecked before convert's try block starts, so finish is
			// never called on a writer that was never created.
			return theBinaryModelWrapper.createWriter();
		}
		catch(IOException e)
		{
			Log.logException("", e);

			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Convert MDFDeltamodel to binary changeset
	 * @param deltaModel Deltamodel
	 * @param outermostPackage outermost package
	 * @param authorityManagementMode authority management mode used during the conversion
	 * @param out binäre Ausgabedatei
	 * @param considerLockStatus if set to true, only locked object will shown in the delta model file
	 * @return status for the whole operation
	 */
	private IStatus convert(IDeltaModel deltaModel, IOutermostPackage<MDFObject> outermostPackage, AuthorityMngMode authorityManagementMode, IBinaryWriter out, boolean considerLockStatus)
	{
		try
		{
			return convertInternal(deltaModel, outermostPackage, authorityManagementMode, out, considerLockStatus);
		}
		catch (RuntimeException e) // runtime exceptions are reported as error status
		{
			Log.logException("Error during conversion to binary form", e);

			return new Status(Status.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "Error during conversion to binary form", e);
		}
		finally
		{
			try
			{
				// finish always runs, even after an error status. An IOException raised here is
				// only logged, and the returned status does not reflect it.
				out.finish();
			}
			catch (IOException e)
			{
				Log.logException("Error during conversion to binary form (closing delta model file)", e);
			}
		}
	}
	
	private IStatus convertInternal(IDeltaModel deltaModel, IOutermostPackage<MDFObject> outermostPackage, AuthorityMngMode authorityManagementMode, IBinaryWriter out, boolean considerLockStatus)
	{
		// The mode and the no-read-access set are instance state read by the fill methods, so one
		// instance must not run two conversions at the same time.
		_authorityMngtModeForConvert = authorityManagementMode;
		_noReadAccessUUIDs = new HashSet();
		
		final IBinaryModelWrapper wrapper = out.getBinaryModelWrapper(); 
		
		final MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) outermostPackage;
		
		// die aktuelle nummer des artifact id ist im wrapper rein gespeichert
		wrapper.setNextFreeArtifactId(mdfOutermost.getNextFreeNumericID());
		
		final IMDFModelBridge<?, ?, ?> mdfModelBridge = (IMDFModelBridge<?, ?, ?>) outermostPackage.getModelBridge();

/* define a callable class for delta model lock access*/
		Callable<IStatus> callable = new Callable<IStatus>() {
			@Override
			public IStatus call() throws Exception {

				/* copy of the delta model */
				MDFDeltamodel mdfDeltaModel = ((MDFDeltamodel)deltaModel).clone();
				
				/* use delta model's internal lock to call below method */
				return mdfDeltaModel.runWithLockedDeltaModel(new Callable<IStatus>() {

					@Override
					public IStatus call() throws Exception {
							// Model info is written before any segment, using the current DB model
							// UUID and the package's next free numeric ID.
							out.writeModelInfo(outermostPackage.getMetaModelName(), outermostPackage.getMetaModelVersion(), _dbModelUUID, false, ((MDFOutermostPackage)outermostPackage).getNextFreeNumericID());
							
							Map<String, MDFObject> xmi2MDFObject = new HashMap<String, MDFObject>();
							
							// cleanup delta model to remove not needed changes
							mdfDeltaModel.verifyWithCacheModelWithAuthorityManagementDisabled((MDFOutermostPackage)outermostPackage);
							
							mdfDeltaModel.cleanupChangedUUIDs();
							
							// Default value services stay off while any segment is written.
							// Try-with-resources switches them back on even when a step throws.
							try (MDFAutoCloseable as = ((IInternalMDFOutermostPackage)outermostPackage).execWithDisabledDefaultValueServices()) {
									
								fillDataFormatVersionByteArray(out, wrapper.getMajorVersion(), wrapper.getMinorVersion());
								
								// Objects must be written before relations: this step fills
								// xmi2MDFObject, and fillRelationsByteArray only walks the objects
								// collected there.
								fillObjectsByteArray(mdfModelBridge, mdfDeltaModel, xmi2MDFObject, out, considerLockStatus);
								
								fillRelationsByteArray((MDFOutermostPackage)outermostPackage, xmi2MDFObject, out, considerLockStatus);
								
								fillTypeStringToByteArray(out);
								
								fillVariantsByteArray((MDFOutermostPackage)outermostPackage, mdfDeltaModel, out);
									
								fillContextMappingsByteArray(mdfDeltaModel, out);
								
								fillUuidToXmiidPairs(out);
								
								fillImplicitCheckinByteArray(mdfDeltaModel, out);
								
								fillCheckoutHintByteArray(mdfDeltaModel, out);
								
								
							} catch (IOException e) {
								// Only these three checked exceptions become a status here; any
								// other exception leaves the callable and is caught at the outer
								// catch.
								return new Status(Status.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "IO error when convert to binary form", e);
							
							} catch (SAXException e) {
								return new Status(Status.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "Syntatic error when convert to binary form", e);
							
							} catch (GModelBridgeException e) {
								return new Status(Status.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "Error during conversion to binary form", e);
							}

							return Status.OK_STATUS;
				}});
			}
		};
		
		/* call delta model lock access method with states*/
		IStatus result = null;
		
		try {
			List<RunStates> states = new ArrayList<RunStates>();
			states.add(RunStates.TRANSACTIONAL);
			states.add(RunStates.DISABLED_DYNAMIC_LOAD);
			// In disabled mode the authority-disabled run state is added. The other modes run the
			// same callable inside temporarily enabled authority.
			if(_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED)) {
				states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
				result = (IStatus) mdfOutermost.runWithStates(callable, states, Collections.emptyMap());
			}
			else {
				result = (IStatus) ((IInternalMDFOutermostPackage)mdfOutermost).runWithTemporaryEnabledAuthority(new ICallable<IStatus, Exception>() {
					@Override
					public IStatus call() throws Exception {
						return (IStatus) mdfOutermost.runWithStates(callable, states, Collections.emptyMap());
					}
				});
			}
		} catch (Exception e) {
			result = new Status(Status.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "Error during conversion to binary form", e);
		}
		if (!result.isOK()) {
			Log.logException(result.getMessage(), result.getException());
		}
		return result;
	}

	/**
	 * Füllt Daten im DataFormatVersionInfo Segment im Byte Array
	 *
	 * @param out Writer
	 * @throws IOException Fehler bei schreiben in den Ausgabeblock
	 */
	private static void fillDataFormatVersionByteArray(IBinaryWriter out, int majorVersion, int minorVersion) throws IOException
	{
		out.writeDataFormatVersionInfo(majorVersion, minorVersion);
	}

	/**
	 * Converts MDF Objects to their binary information equivalent and writes them to a binary information byte array.
	 *
	 * Uses the given MDFDeltamodel to provide the UUIDs of objects that should be converted to binary. According to
	 * their state (created/changed/removed) a special marker in the byte array indicates this information.
	 *
	 * @param mdfModelBridge wird bei UUID Lookups benötigt
	 * @param mdfDeltaModel Deltamodel, welches die UUIDs der geänderten Objekte partitioniert enthält
	 * @param xmi2MDFObject Map von xmi-id auf die geschriebenen MDF-Objekte
	 * @param out Writer
	 * @throws Exception bei allen Fehlern, die im Rahmen des Schreibens auftreten
	 */
	private void fillObjectsByteArray(IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel mdfDeltaModel, Map<String, MDFObject> xmi2MDFObject, IBinaryWriter out, boolean considerLockStatus) throws Exception
	{
		// The read-only set is computed first because the removed-object filter depends on it.
		Set<String> readOnlyArtfactUUIDs = getReadOnlyArtifacts(mdfModelBridge);

		// TYPE_REMOVED_OBJECT
		Collection<ObjectData> removedArtifacts = getRemovedArtifacts(mdfModelBridge, mdfDeltaModel, readOnlyArtfactUUIDs); 
		fillRemovedObjectsByteArray(removedArtifacts, out, mdfModelBridge);

		// TYPE_READONLYOBJECTS
		out.writeReadOnlyObjectsByteArray(readOnlyArtfactUUIDs);

		// TYPE_CHANGED_UUID
		fillChangedUUIDByteArray(mdfDeltaModel.getChangedUUIDMap(), out, mdfModelBridge);

		Set<String> addedUUIDSet = mdfDeltaModel.getUUIDsOfCreatedObjects();
		Set<String> changedUUIDSet = mdfDeltaModel.getUUIDsOfChangedObjects();

		// TYPE_ADDED_OBJECT
		fillAddedObjectsByteArray(addedUUIDSet, xmi2MDFObject, out, mdfModelBridge, considerLockStatus);

		// TYPE_CHANGED_OBJECT
		fillChangedObjectsByteArray(changedUUIDSet, xmi2MDFObject, out, mdfModelBridge, considerLockStatus, mdfDeltaModel.getChangedUUIDMap());
		
		//TYPE_OBJECTS_WITHOUT_READACCESS
		out.writeNoReadAccessObjectsByteArray(_noReadAccessUUIDs);
	}

	/**
	 * Converts MDF Objects to their binary information equivalent and writes them to a binary information byte array.
	 *
	 * @param mdfOutermostPackage the outermost package
	 * @param xmi2MDFObject the objects, whose relations to be written to binary information byte array
	 * @param out the binary information byte array
	 * @throws IOException bei allen Fehlern, die im Rahmen des Schreibens auftreten
	 */
	private void fillRelationsByteArray(MDFOutermostPackage mdfOutermostPackage, Map<String, MDFObject> xmi2MDFObject, IBinaryWriter out, boolean considerLockStatus) throws IOException
	{
		Set<Entry<String, MDFObject>>  entrySet = xmi2MDFObject.entrySet();
		for (Entry<String, MDFObject> entry : entrySet)
		{
			MDFObject sourceMDFObject = entry.getValue();
			// Relations are written only for sources that pass the same lock filter as the object
			// pass.
			if (!needToWrite(sourceMDFObject, considerLockStatus))
			{
				continue;
			}
			
			Map<String, Object> references = getReferencesInternal(mdfOutermostPackage, sourceMDFObject);
			
			Set<Entry<String, Object>> referencesEntrySet = references.entrySet();
			for (Entry<String, Object> referencesEntry : referencesEntrySet)
			{
				Object value = referencesEntry.getValue();
				String key = referencesEntry.getKey();
				if (value != null)
				{
					//Collection, wie Liste von Referenzen (und Korrekturwerten)
					if (value instanceof Collection<?>)
					{
						for (Object refObj : (Collection<?>) value)
						{
							// The ignore check uses the shortened relation name to look up
							// relation info, while the relation itself is written under the full
							// key.
							if (isRelationToIgnore(sourceMDFObject, refObj, MDFObjectUtil.shortenName(key)))
							{
								continue;
							}
							// NormalFall: Referenz als Element des MDFObjektnetzes
							if (refObj instanceof MDFObject || refObj instanceof AbstractMDFObjectProxy)
							{
								writeRelationByteArray(out, sourceMDFObject, refObj, key);
							}
							else // Sonderfall: sog. Korrekturwert -> schreib den Wert als Attribut
							{
								// The first element that is neither an MDFObject nor a proxy turns
								// the whole collection into one comma-joined attribute, and the
								// loop stops. Relations for object elements that came before it in
								// the same collection have already been written by then.
								writeCollectionAttribute(sourceMDFObject, (Collection<?>) value, key, out);
								break;
							}
						}
					}
					else // nicht: Liste von Elementen
					{
						if (isRelationToIgnore(sourceMDFObject, value, MDFObjectUtil.shortenName(key)))
						{
							continue;
						}
						writeRelationByteArray(out, sourceMDFObject, value, key);
					}
				}
			} // for (Entry<String, Object> referencesEntry
		} // for (Entry<String, MDFObject> entry
	} // private void fillRelationsByteArray

	/**
	 * 
	 * @param targetObject
	 * @return true, if relation to ignore
	 */
	private boolean isRelationToIgnore(MDFObject sourceMDFObject, Object targetObject, String attributeName) {
		String xmiId = null;
		if(targetObject instanceof MDFObject) {
			xmiId = ((MDFObject)targetObject).getXMIID();
		}
		else if(targetObject instanceof AbstractMDFObjectProxy) {
			xmiId = ((AbstractMDFObjectProxy)targetObject).getXmiid();
		}
		// Only targets with an XMI ID are checked; the default environment ignores none.
		if(xmiId != null) {
			ConvertEnvironment convertEnvironment = getConvertEnvironment();
			MDFClass sourceMDFClass = sourceMDFObject.mdfGetClass();
			MDFRelationInfo relationInfo = sourceMDFClass.mdfGetRelationInfo(attributeName);
			if(convertEnvironment != null) {
				if(convertEnvironment.isRelationToIgnore(xmiId, relationInfo)) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}

	/**
	 * Converts MDF changed object to their binary information equivalent and writes them to a binary information byte array.
	 *
	 * @param changedUUIDMap the changed objects, whose new key should be written to binary information byte array indicating a changed uuid
	 * @param out the binary information byte array
	 * @param mdfModelBridge to lookup
	 * @throws IOException
	 */
	private static void fillChangedUUIDByteArray(Map<String, String> changedUUIDMap, IBinaryWriter out, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException
	{
		for (Map.Entry<String, String> entry : changedUUIDMap.entrySet())
		{
			String oldUUID = entry.getKey();
			String newUUID = entry.getValue();
			
			MDFObject elementByUUID = mdfModelBridge.getGenericExtend().getElementByUUID(newUUID);
			if (elementByUUID != null)
			{
				// A pair is written only when the new UUID resolves to a loaded object.
				out.fillChangedUUIDPair(oldUUID, newUUID, ((GMDObject) elementByUUID).isCheckedout());
			}
		}
	}

	/**
	 * Die entfernten Artefakte werden wie folgt entnommen:
	 * - zunächst werden alle Kandidaten im aktuellen Delta-Model ausgelesen
	 * - dann werden alle Artefakte, die unterhalb eines ReadOnly-Artefakts liegen, aus dieser ersten Liste geworfen
	 * - was übrig bleibt, ergibt die Löschinformation, die in den binären Delta geschreiben wird.
	 * 
	 * @param mdfModelBridge
	 * @return data of removed objects
	 */
	private static Collection<ObjectData> getRemovedArtifacts(IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel, Set<String> readOnlyArtfactUUIDs)
	{
		// This is a copy, so removing from it leaves the delta model untouched.
		Collection<ObjectData> result = new ArrayList<ObjectData>(deltaModel.getUUIDToRemovedObjectData().values());
		Iterator<ObjectData> iterator = result.iterator();
		MDFOutermostPackage outermostPackage = (MDFOutermostPackage)mdfModelBridge.getGenericExtend();
		while(iterator.hasNext()) {
			ObjectData objectData = iterator.next();
			String uuid = objectData.getUuid();

			MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
			// check the object and all of its ancestors
			while(mdfObject != null) {
				if(readOnlyArtfactUUIDs.contains(mdfObject.getUUID())) {
					iterator.remove();
					break;
				}
				mdfObject = mdfObject.refImmediateComposite();
			}
		}
		
		return result;
	}

	/**
	 * Besorge alle ReadOnly gesetzten, nicht entfernten Artefakte.
	 * 
	 * @param mdfModelBridge
	 * @return read-only artifact uuids
	 */
	private static Set<String> getReadOnlyArtifacts(IMDFModelBridge<?, ?, ?> mdfModelBridge) {
		Set<String> readOnlyArtfactUUIDs = new java.util.HashSet<String>();
		for (MDFObject mdfObject : mdfModelBridge.getGenericExtend().mdfGetReadOnlyArtifacts()) {
			// Read-only artifacts that are themselves removed are left out.
			if(!mdfObject.refIsRemoved()) {
				readOnlyArtfactUUIDs.add(mdfObject.getUUID());
			}
		}
		return readOnlyArtfactUUIDs;
	}
	
	
	/**
	 * <p>Iterates over removed objects and depending on objects' reusability writes 
	 * to binary information byte array corresponding indication.</p>
	 * <p>There are may be 2 situations:</p>
	 * <ul><li>object is removed but it is used by reuse that is not removed along;</li>
	 * <li>object is removed and this removal additionally removes some reuse(s).</li></ul>
	 * <p></p>
	 * <p>For each removed object reusability is checked by checking its corresponding container.</p>
	 * <ul><li>if object is removed permanently there we have no container for it;</li>
	 * <li>if object is not permanently removed we have container for it;</li>
	 * <ul><li>if container contains more than only instance we have reuses for object not removed along -&gt; delete only 
	 *                                                                                                 container's reference to removed object.
	 *                                                                                                 omitting the second step we logically delete reusable container with object.
	 *     <li>contrariwise delete object and entire container (and thus all its instances) along.</ul>
	 * <p>Note: In situation when removed object is used by other removed reusable containers with zero instances, 
	 *          such containers will be removed anyway since they also have no more references.</p>
	 * 
	 * @param removedArtifacts data of removed objects
	 * @param out binary data storage
	 * @param mdfModelBridge to lookup
	 * @throws Exception 
	 */
	private static void fillRemovedObjectsByteArray(Collection<ObjectData> removedArtifacts, IBinaryWriter out, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws Exception
	{
		MDFOutermostPackage outermostPackage = (MDFOutermostPackage)mdfModelBridge.getGenericExtend();
		
		for(ObjectData objectData : removedArtifacts)
		{
			String uuid = objectData.getUuid();
			
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);

			boolean allReadAccess = true;
			
			boolean reusesExisting = false;
			// Only root composed UUIDs are checked against a reusable container, looked up by
			// version ID. Other UUIDs, and roots with no container, are written with full read
			// access and a true last argument.
			if(composedUUID.isRoot())
			{
				String versionID = composedUUID.getVersionID();
				MContainerType<?> reuseContainer = outermostPackage.getReusableContainerByUUID(versionID);

				if(reuseContainer != null)
				{
					Collection<?> instances = reuseContainer.mdfGetInstances();// alle "Reuses" des Containers
					// A container with more than one instance still has reuses after this removal.
					// For example, with 3 instances the last argument is false and only this
					// reference goes; with 1 instance it is true and the container goes with it.
					reusesExisting = (instances.size() > 1);
					for (Object object : instances)
					{
						MContainerInstance instance = (MContainerInstance) object;
						
						MDFObject theRoot = instance.mdfGetRoot();
						// One instance root without read access is enough to mark the whole
						// removal as not fully readable.
						if(!theRoot.hasReadAccess())
						{
							allReadAccess = false;
							break;
						}
					}
				}
			}
			


			// execute write operation
			out.writeRemovedObjectsByteArray(objectData, allReadAccess, !reusesExisting);
		}
	}

	/**
	 * Schreibt für jede Kontext-UUID des Deltamodells die ersatzweise zu verwendenden
	 * Kontext-UUIDs in das Byte-Array.
	 *
	 * @param theMDFDeltamodel das Delta Model mit den Kontext-UUIDs und den sie ersetzenden Kontext-UUIDs
	 * @param out the out byte array
	 * @throws IOException the IO exception
	 */
	private static void fillContextMappingsByteArray(MDFDeltamodel theMDFDeltamodel, IBinaryWriter out) throws IOException
	{
		AbstractMultiValueMap<String, String, Set<String>> contextUUIDToReplacementsMap = theMDFDeltamodel.getContextUUIDToReplacements();
		
		
		// One record is written per original and replacement pair. For example, A mapped to B and
		// C gives two records.
		for (Entry<String, Set<String>> entry : contextUUIDToReplacementsMap.entrySet())
		{
			String originalContextUUID = entry.getKey();

			for (String replacementContextUUID : entry.getValue())
			{
				out.writeContextMappingsByteArray(originalContextUUID, replacementContextUUID);
			}
		}
	}

	/**
	 * Schreibt die UUIDs der implizit eingecheckten Objekte in den Ausgabeblock.
	 *
	 * @param theMDFDeltaModel Deltamodel, welches in den Segmenten CREATED, CHANGED UND REMOVED die von Bearbeitungen betroffenen Objekte nennt
	 * @param theBinaryWriter Ausgabe-Stream binärer Objektinformation
	 *
	 * @throws IOException wenn Fehler beim schreiben im Ausgabeblock
	 */
	private static void fillImplicitCheckinByteArray(MDFDeltamodel theMDFDeltaModel, IBinaryWriter theBinaryWriter) throws IOException
	{
		Set<String> imlicitCheckedInObjects = theMDFDeltaModel.collectUUIDsOfImplicitCheckedInObjects();

		theBinaryWriter.writeImplicitCheckedInByteArray(imlicitCheckedInObjects);
	}

	/**
	 * Schreibt die UUIDs der Checkout-Parent-Hints in den Ausgabeblock.
	 *
	 * @param theMDFDeltaModel Deltamodel, welches die Liste der Checkout-Hints enthält.
	 * @param theBinaryWriter Ausgabe-Stream binärer Objektinformation
	 *
	 * @throws IOException wenn Fehler beim schreiben im Ausgabeblock
	 */
	private static void fillCheckoutHintByteArray(MDFDeltamodel theMDFDeltaModel, IBinaryWriter theBinaryWriter) throws IOException
	{
		Set<String> checkoutHints = theMDFDeltaModel.getCheckOutParentHints();
		
		theBinaryWriter.writeCheckoutHintsByteArray(checkoutHints);
	}

	/*
	 * Schreibt die UUID/xmi-id Paare, getrennt nach sichtbaren und unsichtbaren Elementen
	 */
	private void fillUuidToXmiidPairs(IBinaryWriter binaryWriter) throws IOException
	{
		
		
		List<UUIDToXMIID> uuidToXmiidPairSet = new ArrayList<>();
		List<UUIDToXMIID> uuidToXmiidPairSetInvis = new ArrayList<>();
		
		for (Triple<String, String, Boolean> proxy : _uuidToXmiid) {
			UUIDToXMIID pair = new UUIDToXMIID(proxy.getValue1(), proxy.getValue2());
			// Triples whose flag is false go to the invisible list; all others go to the visible
			// list.
			if (!proxy.getValue3()) {
				uuidToXmiidPairSetInvis.add(pair);
				continue;
			}
			uuidToXmiidPairSet.add(pair);
		}
		
		binaryWriter.writeUuidToXmiidPairByteArray(uuidToXmiidPairSet, uuidToXmiidPairSetInvis);
	}

	/*
	 * Schreibt die Tabelle der Typschlüssel in den Ausgabeblock
	 */
	private static void fillTypeStringToByteArray(IBinaryWriter out) throws IOException
	{
		out.writeKey2StringByteArray();
	}

	/*
	 * Schreibt die in diesem Delta rausgehende (auch: bei verschiedenen Objekten abgehende) 
	 * Variantenzuordnung in den binären Delta.
	 */
	private static void fillVariantsByteArray(MDFOutermostPackage theMDFOutermostPackage, MDFDeltamodel theMDFDeltamodel, IBinaryWriter out) throws IOException
	{
		Map<String, String> changedVariantsUuid2Name = theMDFDeltamodel.getChangedVariantsUuid2Name();
		
		for(Entry<String, String> entry : changedVariantsUuid2Name.entrySet())
		{
			// A variant with a null name is written with "-" as its name.
			if(entry.getValue() == null)
			{
				out.writeVariantsByteArray(entry.getKey(), "-");
			}
			else
			{
				out.writeVariantsByteArray(entry.getKey(), entry.getValue());
			}
		}
		
		// Varianten der neu angelegten Objekte ergänzen
		Set<String> tmp = theMDFDeltamodel.getUUIDsOfCreatedObjects();
		Set<String> handledBranchIds = new java.util.HashSet<String>();
		for(String uuid : tmp)
		{
			// Branches of created objects that are not already among the changed variants are
			// added using their name from the package. Branches without a name are skipped.
			String branchId = ComposedUUIDParser.extractBranchUUID(uuid);
			if(branchId != null && !changedVariantsUuid2Name.containsKey(branchId) && handledBranchIds.add(branchId))
			{
				String value = theMDFOutermostPackage.getBranchName(branchId);
				if(value != null)
				{
					out.writeVariantsByteArray(branchId, value);
				}
			}
		}
	}
	

	/**
	 * Converts MDF Objects to their binary information equivalent and appends them to a binary information byte array.
	 * <p>The objects that should be converted to binary are given by the given set of UUIDs.</p>
	 * <p>Objects not visible for the user are collected as objects without read access.</p>
	 *
	 * @param theUUIDSet the uuids
	 * @param theIN map from xmi-id to the written objects
	 * @param out the out
	 * @param mdfModelBridge 
	 * @param filterLockedObjects if set to true, only locked objects are written
	 */
	public void fillAddedObjectsByteArray(Set<String> theUUIDSet, Map<String, MDFObject> theIN, IBinaryWriter out, IMDFModelBridge<?, ?, ?> mdfModelBridge, boolean filterLockedObjects)
	{
		try
		{
			for (String uuid : theUUIDSet)
			{
				MDFObject mdfObject = mdfModelBridge.getGenericExtend().getElementByUUID(uuid);

				// only write visible objects in source
				if(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED.equals(_authorityMngtModeForConvert) ||
				        AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY.equals(_authorityMngtModeForConvert))
				{
					// In both enabled modes, an added object that is missing or not visible up to
					// its root is recorded with its parent UUID and not written.
					if(mdfObject == null || !_checker.isVisibleTillRoot(mdfObject))
					{
						_noReadAccessUUIDs.add(new UUIDInvisibleToParentUUID(uuid, getParentUuidOfInvisibleArtifact(uuid, mdfModelBridge)));
						continue;
					}
				}
				
				if(needToWrite(mdfObject, filterLockedObjects))
				{
					// Keys from mdfGenXmiId here and getXMIID in the changed pass must match, or
					// relations would be collected twice.
					theIN.put(mdfObject.mdfGenXmiId(), mdfObject);
					// Objekt-Information schreiben (Typ, XMI-ID, UUID, Status)
					int objectStatusFlags = mdfObject.getObjectStatusFlags();
					
					// A fixed set of status bits is cleared on added objects only; the changed
					// path writes the flags unchanged.
					objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(objectStatusFlags, 33554456);
					// Objekte mit unsichtbaren Reuses werden markiert
					if (hasInvisibleReuses(mdfObject)) {
						objectStatusFlags = ObjectStatusFlagsUtil.setFlags(objectStatusFlags, 2097152);
					}
					
					// The added and changed paths pass different segment types; they must stay
					// distinct for each record.
					fillObjectInfo(out, mdfObject, -7, objectStatusFlags);
					
					// Attribute schreiben
					fillAttributeInfo(mdfObject, out);
				}
			}
		}
		catch(IOException e)
		{
			Log.logException("", e); //$NON-NLS-1$

			// Rethrown unchecked because this public method declares no checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Prüft, ob das übergebene Objekt unsichtbare Reuses hat.
	 * 
	 * @param mdfObject
	 * @return true, wenn das Objekt unsichtbare Reuses hat
	 */
	protected boolean hasInvisibleReuses(MDFObject mdfObject) {
		return MDFObjectUtil.hasInvisibleReuse(mdfObject);
	}

	/**
	 * Converts MDF Objects to their binary information equivalent and writes them to a binary information byte array.
	 *
	 * Uses the given set of UUIDs of changed objects and the changed UUID map to determine the objects that should
	 * be converted to binary.
	 *
	 * @param theUUIDSet UUIDs der geänderten Objekte
	 * @param theIN Map von xmi-id auf MDF-Object
	 * @param out Ausgabe-Stream binärer Objektinformation
	 * @param mdfModelBridge wird bei UUID Lookups benötigt
	 * @param filterLockedObjects if set to true, only locked objects are written
	 * @param changedUUIDMap Map von alter auf neue UUID
	 * @throws Exception 
	 */
	private void fillChangedObjectsByteArray(Set<String> theUUIDSet, Map<String, MDFObject> theIN, IBinaryWriter out, IMDFModelBridge<?, ?, ?> mdfModelBridge, boolean filterLockedObjects, Map<String, String> changedUUIDMap) throws Exception
	{
		Set<String> changedAndReplacedUUIDSet = new java.util.HashSet<String>();
		changedAndReplacedUUIDSet.addAll(theUUIDSet);
		
		// lokal neu angelegte Objekte mit geänderter UUID werden ebenfalls als geändert geschrieben
		for (Entry<String, String> theEntry : changedUUIDMap.entrySet())
		{
			String newUUID = theEntry.getValue();

			// find object in MDF model by uuid
			MDFObject mdfObject = mdfModelBridge.getGenericExtend().getElementByUUID(newUUID);
			// is it recreated locally?
			if(mdfObject != null && ((GMDObject) mdfObject).isRecreatedLocally()) {
				changedAndReplacedUUIDSet.add(newUUID);
			}
		}

		for (String uuid : changedAndReplacedUUIDSet)
		{
			//Objekt suchen
			MDFObject mdfObject = mdfModelBridge.getGenericExtend().getElementByUUID(uuid);
			if (needToWrite(mdfObject, filterLockedObjects))
			{
				theIN.put(mdfObject.getXMIID(), mdfObject);

				// Objekt-Information schreiben (Typ, XMI-ID, UUID, Status)
				fillObjectInfo(out, mdfObject, -8, ((GMDObject) mdfObject).getObjectStatusFlags());
				
				// Attribute schreiben
				fillAttributeInfo(mdfObject, out);
			}
			else {
				// Only proxy mode records changed objects that were not written. That includes
				// objects that are missing and objects filtered out by the lock check.
				if(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY.equals(_authorityMngtModeForConvert)){
					_noReadAccessUUIDs.add(new UUIDInvisibleToParentUUID(uuid, getParentUuidOfInvisibleArtifact(uuid, mdfModelBridge)));
				}
			}
		}
	}
	
	private static void writeCollectionAttribute(MDFObject theElement, Collection<?> theCollection, String theAttributeName, IBinaryWriter out) throws IOException
	{
		StringBuilder result = new StringBuilder();
		for (Object element : theCollection)
		{
			if (result.length() != 0)
			{
				result.append(","); //$NON-NLS-1$
			}
			// Elements are joined with commas, so a collection of 1, 2 and 3 gives "1,2,3". A null
			// element appears as the text "null".
			result.append(element + ""); //$NON-NLS-1$
		}
		
		String ob = theElement.mdfGenXmiId();
		out.fillAttributeForExistingObject(ob, theAttributeName, result.toString());
	}

	private Map<String, Object> getReferencesInternal(MDFOutermostPackage mdfOutermostPackage, MDFObject sourceMDFObject)
	{
		Map<String, Object> references = new HashMap<String, Object>();
		
		if(_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY))
		{
			// references are read with authority management disabled
			((IAuthorityRepositoryService)mdfOutermostPackage).runAuthorityManagementDisabled(
				    () ->  ((InternalMDFObject)sourceMDFObject).mdfGetReferencesInternal(references)		
				);
		}
		else {
			((InternalMDFObject)sourceMDFObject).mdfGetReferencesInternal(references);
		}
		return references;		
	}
	
	/**
	 * Writes the relation from the source object to the referenced object to the binary information byte array.
	 *
	 * @param out the binary information byte array
	 * @param sourceMDFObject source of the relation
	 * @param refObj target of the relation
	 * @param key name of the relation
	 */
	private void writeRelationByteArray(IBinaryWriter out, MDFObject sourceMDFObject, Object refObj, String key) throws IOException
	{
		if (refObj instanceof MDFObject || refObj instanceof AbstractMDFObjectProxy) 
		{	
			boolean noReadAccess = false;
			String uuid = null;
			if(refObj instanceof MDFObject) {	
				// In enabled mode a relation to an object that is not visible up to its root is
				// dropped entirely. Proxy mode writes it and flags it instead.
				if(_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED))
				{
					MDFObject mdfRefObject = (MDFObject)refObj;
					//do not want to write relation to invisible for user
					if(!_checker.isVisibleTillRoot(mdfRefObject)) {
						return;
					}
				}
				if(_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY))
				{
					MDFObject mdfRefObject = (MDFObject)refObj;
					noReadAccess = !_checker.isVisibleTillRoot(mdfRefObject);
				}
				uuid = ((MDFObject) refObj).getUUID();
			}
			else if(refObj instanceof MDFNoReadAccessProxy) {
				noReadAccess = true;
			}
			
			// Proxies carry no UUID here, so their XMI ID is written in the UUID position as well.
			String xmiid = (refObj instanceof MDFObject) ? ((MDFObject) refObj).getXMIID() : ((AbstractMDFObjectProxy) refObj).getXmiid();
			
			if(uuid == null) {
				uuid = xmiid;
			}
			out.writeRelationByteArray(sourceMDFObject.getXMIID(), xmiid, uuid, -1l, key, noReadAccess);
		}
	}
	
	@SneakyThrows
	private static String getParentUuidOfInvisibleArtifact(String theUuid, IMDFModelBridge<?, ?, ?> mdfModelBridge) {
		// The lookup runs with authority disabled so that invisible objects still resolve. It
		// returns null when the UUID is unknown. SneakyThrows lets a checked exception from close
		// propagate undeclared.
		try (
				MDFAutoCloseable s = ((IInternalMDFOutermostPackage)mdfModelBridge.getGenericExtend()).execWithAuthorityManagementDisabled()) {
			MDFObject theObject = mdfModelBridge.getGenericExtend().getElementByUUID(theUuid);
			if (theObject != null) {
				MDFObject composite = theObject.refImmediateComposite();
				String compositeUUID = (composite != null) ? composite.getUUID() : null;
				return compositeUUID;
			}
		}
		return null;
	}

	/**
	 * Füllt Daten im objectInfo Segment im Byte Array
	 */
	private void fillObjectInfo(IBinaryWriter out, MDFObject theMDFObject, int segmentType, int objectStatusFlags) throws IOException
	{
		out.fillObjectInfo(theMDFObject.mdfGetQualifiedType(), theMDFObject.mdfGenXmiId(), theMDFObject.mdfGetUUID(), segmentType, objectStatusFlags);
	}
	
	/**
	 * If filterLockedObjects set to true, write object to output file, only if
	 * object is locked or it is new but belongs to locked end parent
	 * 
	 * @param mdfObject
	 * @return true if current object should be written
	 */
	private static boolean needToWrite(MDFObject mdfObject, boolean filterLockedObjects) {
		// A null object is never written. With filtering off, every other object is written. A new
		// object counts through a locked ancestor, and an existing object through its own lock.
		if(mdfObject == null) {
			return false;
		}
		else {		
			if(filterLockedObjects) {			
				if(mdfObject.refIsNewObject()) {
					return belongToLockedEndParent(mdfObject);
				}
				else {
					return ((GMDObject) mdfObject).isLocked();
				}
			}
			else {
				return true;
			}
		}
	}
	
	/**
	 * Check belonging to locked end parent
	 * 
	 * @param mdfObject
	 * 
	 * @return true if current new object belongs to a locked end parent, which is locked
	 */
	private static boolean belongToLockedEndParent(MDFObject mdfObject) {
				
		// The walk climbs through new objects until it reaches a locked ancestor. It stops with
		// false at an unlocked existing object or at the top. For example, a new child under a new
		// parent under a locked grandparent yields true.
		MDFObject parent = mdfObject.refImmediateComposite();
			
		if(parent != null) {
					
			// The parent is an end parent. It's enough to check the parent for lock to verify if the child has to be written.
			if(((GMDObject) parent).isLocked()) {
				return true;
					
			// The parent does not be locked. It could be a new object. So check it too.	
			} else {
				if(parent.refIsNewObject()) {
					return belongToLockedEndParent(parent);
				}
			}
		} 
		
		return false;
	}
	
	/**
	 * Trägt die Attribute des Objekts in die Ausgabe-Datei ein
	 * 
	 * @param mdf beinhaltet die Inhalte der Attribute wichtig ist, hier kein nachladen durchzuführen
	 */
	protected void fillAttributeInfo(final MDFObject mdf, IBinaryWriter out) throws IOException
	{
		MDFOutermostPackage outermostPackage = (MDFOutermostPackage) mdf.mdfGetOutermostPackage();
		/*
		 * all the attributes have to be read without any authority
		 */
		
	    ((IInternalMDFOutermostPackage)outermostPackage).runAuthorityManagementDisabled(
	    new ICallable<Void,  IOException>() {
	    @Override
	    public Void call() throws IOException {
	    	
		Map<MDFAttributeInfo, Object> attributes = ((InternalMDFObject)mdf).mdfGetAttributes();
		
		ConvertEnvironment convertEnvironment = getConvertEnvironment();
		String pvSuccNumberForInferredIdentity = (convertEnvironment != null) ? convertEnvironment.getPvSuccNumberForInferredIdentity() : null;
		String xmiid = mdf.getXMIID();
		// The inferred identity attribute is added only for MDFFile objects that are not new, and
		// only when the environment supplies a number. Its value has the form "<xmiid>:<number>".
		if(pvSuccNumberForInferredIdentity != null && !MDFObjectUtil.isNewObject(xmiid) && mdf instanceof MDFFile) {
			attributes.put(MDFClass.INFERRED_IDENTITY_ATTRIBUTE_INFO, xmiid + ":" + pvSuccNumberForInferredIdentity);
		}
		
		for (Entry<MDFAttributeInfo, Object> entry : attributes.entrySet())
		{
			MDFAttributeInfo attribute = entry.getKey();
			
			Object value = entry.getValue();
			
			// Attributes still holding their initial value are not written.
			if (mdf.mdfIsInitialValue(attribute, value))
			{
				continue;
			}
			
			writeAttributeValue(out, attribute, value);
		}
		return null;
	}		
	});
	}
	
	private static void writeAttributeValue(IBinaryWriter out, MDFAttributeInfo attribute, Object value) throws IOException
	{
		if (value instanceof IMDFLocalized)
		{
			IMDFLocalized<?> localizedValue = (IMDFLocalized<?>) value;
			Locale svnLocale = (localizedValue instanceof IMDFLocalizedSVNString) ? ((IMDFLocalizedSVNString) localizedValue).getSvnLocale() : null;
			// A localized value produces one record per contained locale. The flag is true only
			// for the locale that equals the SVN locale.
			for (Locale locale : localizedValue.containedLocales())
			{
				Object localized = localizedValue.getValue(locale);
				
				out.writeAttribute(attribute.getQualifiedName(), MDFObjectUtil.getStringValue(localized), MDFObjectUtil.convertToString(locale), Objects.equals(svnLocale, locale));
			}
		}
		else
		{
			// Plain values are written with no locale and the flag set to false.
			out.writeAttribute(attribute.getQualifiedName(), MDFObjectUtil.getStringValue(value), null, false);
		}
		
	}

	/**
	 * Allows addition of additional information to the binary format of a MDFFile
	 * and the exclusion of relations
	 *
	 * @return the convert environment
	 */
	protected ConvertEnvironment getConvertEnvironment()
	{
		// With the default null environment, no relation is ignored and no inferred identity is
		// added. Subclasses override this to supply one.
		return null;
	}
}
