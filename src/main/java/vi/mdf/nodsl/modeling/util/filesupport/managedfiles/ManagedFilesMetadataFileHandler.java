package vi.mdf.nodsl.modeling.util.filesupport.managedfiles;

import aquintos.log.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class manages a ".metadata" file in the workspace. It has two functions: Having a reference
 * to the last open model unique path is required for managed files and other data caching for
 * MDF models to which it was not physically attached before. The location of the .metadata file
 * is in the root of the workspace: [workspace]\managedFiles\.metadata<br>
 * It is being managed in the following way:<br>
 * On application start it is being loaded once. There is a in-memory cache so that the file does
 * not have to be loaded each time access to the information in it needed. When a different model
 * is being opened the in-memory and on-disk value must be updated. When the application is being
 * closed it does not get modified.
 */
public final class ManagedFilesMetadataFileHandler {

	/** The name of the metadata file */
	public static final String METADATA_FILE_NAME = ".metadata"; //$NON-NLS-1$
	
	public static final String NO_MODEL_OPEN = "$no_model_open"; //$NON-NLS-1$

	/** The absolute path to the MDFModel that was last open in the application. */
	private String _openModelUniquePath = ""; //$NON-NLS-1$
	
	/** The context id belonging to the open model, if there is one. */
	private String _modelContextId;

	/** Reference to the document in memory. */
	private Document _document;

	/** Reference to the file this is managing. */
	private File _file;

	/** The managed file locations. */
	private Map<String, Map<String, String>> _managedFileLocations = new HashMap<>();
	
	/**
	 * The file layout is a ManagedFilesDescription root holding ModelDescription elements, each
	 * holding LocationMapping elements; readFile and rewriteMappedLocation both depend on these
	 * names.
	 */
	private static final String ELEMENT_MANAGED_FILES_DESCRIPTION = "ManagedFilesDescription"; //$NON-NLS-1$
	private static final String ELEMENT_MODEL_DESCRIPTION = "ModelDescription"; //$NON-NLS-1$
	private static final String ELEMENT_LOCATION_MAPPING = "LocationMapping"; //$NON-NLS-1$
	
	/**
	 * The first two are attributes of the root element; the last three belong to ModelDescription
	 * and LocationMapping elements.
	 */
	private static final String ATTRIBUTE_LAST_OPEN_MODEL_UNIQUE_PATH = "lastOpenModelUniquePath"; //$NON-NLS-1$
	private static final String ATTRIBUTE_LAST_OPEN_MODEL_CONTEXT_ID = "lastOpenModelContextId"; //$NON-NLS-1$
	private static final String ATTRIBUTE_MODEL_UNIQUE_PATH = "modelUniquePath"; //$NON-NLS-1$
	private static final String ATTRIBUTE_SUB_PATH = "subPath"; //$NON-NLS-1$
	private static final String ATTRIBUTE_MAPPED_LOCATION = "mappedLocation"; //$NON-NLS-1$

	/** The one and only instance of this class. */
	private static ManagedFilesMetadataFileHandler _instance;

	/**
	 * Creates the handler, creating the metadata file if it does not exist, and reads it.
	 */
	private ManagedFilesMetadataFileHandler() {
		// Find the file's location and create it if it doesn't exist
		_file = getMetadataFile();
		// An existing but empty or malformed file is not handled here; readFile recreates it when
		// parsing fails.
		if ( !this._file.exists() ) {
			createEmptyFile();
		}

		// Read it
		readFile();
	}

	/**
	 * Gets the metadata file.
	 *
	 * @return the metadata file
	 */
	public File getMetadataFile() {
		// Recomputed on every call from the Eclipse workspace root, so the workspace must be
		// available; this yields [workspace]/managedFiles/.metadata.
		IPath workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		workspaceLocation = workspaceLocation.append( "managedFiles" ).append( METADATA_FILE_NAME ); //$NON-NLS-1$
		return workspaceLocation.toFile();
	}

	/**
	 * Gets the single instance of ManagedFilesMetadataFileHandler.
	 *
	 * @return single instance of ManagedFilesMetadataFileHandler
	 */
	public static synchronized ManagedFilesMetadataFileHandler getInstance () {
		// The constructor touches the disk, so creation happens once under the class lock on first
		// use.
		if ( _instance == null ) {
			_instance = new ManagedFilesMetadataFileHandler();
		}

		return _instance;
	}

	/**
	 * Creates the empty metadata file.
	 */
	private void createEmptyFile() {
		try {
			// Ensure that the file exists
			File parentFile = this._file.getParentFile();

			// mkdirs creates the managedFiles directory too; its result is ignored and
			// createNewFile below throws IOException if the directory is still missing.
			if ( !parentFile.exists() ) {
				parentFile.mkdirs();
			}

			// Returns false if the file already exists, which happens when readFile falls back
			// here after a failed parse; saveDocument below then overwrites the old content.
			this._file.createNewFile();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			this._document = builder.newDocument();

			// Create the root element
			Node descriptionElement = this._document.createElement( ELEMENT_MANAGED_FILES_DESCRIPTION );

			// Create the attributes for lastOpenModelUniquePath and lastOpenModelContextId
			Attr uniquePathAttribute = this._document.createAttribute( ATTRIBUTE_LAST_OPEN_MODEL_UNIQUE_PATH );
			// Both root attributes must exist, even if empty; readFile and
			// setLastOpenModelUniquePath dereference lastOpenModelUniquePath without a null check.
			uniquePathAttribute.setNodeValue( "" ); //$NON-NLS-1$
			descriptionElement.getAttributes().setNamedItem( uniquePathAttribute );

			Attr contextIdAttribute = this._document.createAttribute( ATTRIBUTE_LAST_OPEN_MODEL_CONTEXT_ID );
			contextIdAttribute.setNodeValue( "" ); //$NON-NLS-1$
			descriptionElement.getAttributes().setNamedItem( contextIdAttribute );

			// Add the root element to the document
			this._document.appendChild( descriptionElement );
			saveDocument();
		} catch ( ParserConfigurationException e ) {
			// Failures are only logged, and _document stays null if the builder could not be
			// created.
			Log.logException( "", e ); //$NON-NLS-1$
		} catch ( IOException e ) {
			Log.logException( "", e ); //$NON-NLS-1$
		}
	}

	/**
	 * Closes the currently cached document.
	 */
	public synchronized void closeDocument() {
		// The last open path and context id keep their values; the next method that checks
		// _document reloads from disk.
		this._document = null;
		this._managedFileLocations.clear();
	}

	/**
	 * Writes the given unique path to the lastOpenModelUniquePath parameter of the root tag.
	 *
	 * @param modelUniquePath the model unique path
	 * @param contextId The context id of the last opened model (the one this uniquePath belongs to)
	 */
	public synchronized void writeOpenModelUniquePath ( String modelUniquePath, String contextId ) {
		// Reloads after closeDocument so the root attributes exist before they are set.
		if ( this._document == null ) {
			readFile ();
		}

		// Set the attribute
		setLastOpenModelUniquePath ( modelUniquePath, contextId );

		// And finally save the document because modifications were done
		saveDocument ();

		// Modifications are done so save them to the in-memory value
		this._openModelUniquePath = modelUniquePath;
		// Kept raw, so a null contextId is null here but written as an empty string; after a
		// reload getLastOpenModelContextId returns "" instead of null. saveDocument logs instead
		// of throwing, so these fields change even if the write failed.
		this._modelContextId = contextId;
	}

	/**
	 * Sets the last open model unique path.
	 *
	 * @param modelUniquePath the model unique path
	 * @param contextId the model context id
	 */
	private void setLastOpenModelUniquePath ( String modelUniquePath, String contextId ) {
		// Get the root node
		Node rootNode = this._document.getDocumentElement ();

		// Get the attributes
		NamedNodeMap attributes = rootNode.getAttributes ();

		// And finally set them
		Node namedItemUniquePath = attributes.getNamedItem ( ATTRIBUTE_LAST_OPEN_MODEL_UNIQUE_PATH );
		// Throws NullPointerException if the root lacks this attribute; the context id attribute
		// below is optional.
		namedItemUniquePath.setNodeValue ( modelUniquePath );

		Node namedItemContextId = attributes.getNamedItem ( ATTRIBUTE_LAST_OPEN_MODEL_CONTEXT_ID );

		if ( namedItemContextId != null ) {
			namedItemContextId.setNodeValue ( contextId == null ? "" : contextId ); //$NON-NLS-1$
		}
	}

	/**
	 * Saves the cached document to the metadata file.
	 */
	private void saveDocument() {
		// FileOutputStream truncates the file before the transform starts, so any failure below
		// leaves an empty or partial file, which readFile later cannot parse.
		try ( OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(this._file)) ) {
			Source source = new DOMSource( this._document );
			Result result = new StreamResult( new OutputStreamWriter( outputStream, StandardCharsets.UTF_8 ) );
			TransformerFactory factory = TransformerFactory.newInstance();
			// indent-number is an implementation-specific attribute; a factory that rejects it
			// throws IllegalArgumentException, which the catch below only logs.
			factory.setAttribute("indent-number", 2); //$NON-NLS-1$
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty ( OutputKeys.METHOD, "xml" ); //$NON-NLS-1$
			transformer.setOutputProperty ( OutputKeys.INDENT, "yes" ); //$NON-NLS-1$
			transformer.transform ( source, result );
		} catch ( Exception e ) {
			Log.logException( "", e ); //$NON-NLS-1$
		}
	}

	/**
	 * Reads from the file and fills the caches.<br>
	 * If no document could be read, an empty metadata file is created.
	 */
	public synchronized void readFile() {
		// When a document is already cached, only the in-memory fields and map are rebuilt from
		// it; the file is parsed only when _document is null.
		try {
			// Check if there already is a document present, else parse it 
			if ( this._document == null ) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// The metadata file never contains a DOCTYPE, so refuse any to prevent external entities
				factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true ); //$NON-NLS-1$
				DocumentBuilder builder = factory.newDocumentBuilder();
				// An empty or malformed file throws here, leaving _document null, so the finally
				// block recreates the file with empty attributes and all earlier mappings are
				// lost.
				this._document = builder.parse( this._file );
			}
	
			// Read the root data
			Node rootNode = this._document.getDocumentElement ();
			NamedNodeMap attributes = rootNode.getAttributes ();
			Node namedItem = attributes.getNamedItem ( ATTRIBUTE_LAST_OPEN_MODEL_UNIQUE_PATH );
			// A missing attribute throws NullPointerException; the document stays set, so nothing
			// is recreated and the caches keep their older content.
			this._openModelUniquePath = namedItem.getNodeValue ();
	
			// Read the context id
			Node namedItemContextId = attributes.getNamedItem ( ATTRIBUTE_LAST_OPEN_MODEL_CONTEXT_ID );
	
			// Without the attribute the previous context id is kept.
			if ( namedItemContextId != null ) {
				this._modelContextId = namedItemContextId.getNodeValue ();
			}
	
			// Read the managed file locations
			// First, clear the cache
			this._managedFileLocations.clear ();
	
			// Than, read all nodes from the document and add them to the cache if anything exists
			NodeList modelDescriptions = this._document.getElementsByTagName ( ELEMENT_MODEL_DESCRIPTION );
	
			if ( modelDescriptions != null ) {
				for ( int i = 0; i < modelDescriptions.getLength (); i++ ) {
					Node modelDescription = modelDescriptions.item ( i );
	
					// Get the current modelUniquePath and evaluate it
					Node modelUniquePathNode = modelDescription.getAttributes ().getNamedItem ( ATTRIBUTE_MODEL_UNIQUE_PATH );
	
					if ( modelUniquePathNode != null ) {
						String modelUniquePathValue = modelUniquePathNode.getNodeValue ();
	
						if ( modelUniquePathValue != null ) {
							// We now know which model this is about so now it should contain the specific descriptions
							Map<String, String> locationMappingEmptyValue = new HashMap<> ();
							// For a duplicate modelUniquePath the later element replaces the
							// earlier map.
							this._managedFileLocations.put ( modelUniquePathValue, locationMappingEmptyValue );
	
							// Fill the locationMap with data from the descriptions of the current model description
							determineMappedLocations ( modelDescription, locationMappingEmptyValue );
						}
					}
				}
			}
		} catch ( Exception e ) {
			Log.logException( "", e ); //$NON-NLS-1$
		} finally {
			// Make sure a document exists
			if ( this._document == null ) {
				createEmptyFile ();
			}
		}
	}
	
	/**
	 * Determine mapped locations.
	 *
	 * @param modelDescription the model description
	 * @param locationMappingEmptyValue the location mapping empty value
	 */
	private void determineMappedLocations ( Node modelDescription, Map<String, String> locationMappingEmptyValue ) {
		// Obtain all place descriptions
		NodeList locationMappings = modelDescription.getChildNodes ();

		// And make them available not only for this object but also for the cache
		for ( int j = 0; j < locationMappings.getLength (); j++ ) {
			Node locationMapping = locationMappings.item ( j );

			// Child nodes include the whitespace text produced by the indented output; the name
			// check skips them.
			if ( ELEMENT_LOCATION_MAPPING.equals ( locationMapping.getNodeName () ) ) {
				// Get the sub path and the mapped location
				Node subPathNode = locationMapping.getAttributes ().getNamedItem ( ATTRIBUTE_SUB_PATH );
				// A missing subPath or mappedLocation throws NullPointerException, which ends the
				// read; a duplicate subPath keeps the last value.
				Node mappedLocationNode = locationMapping.getAttributes ().getNamedItem ( ATTRIBUTE_MAPPED_LOCATION );

				// And make available for this object
				locationMappingEmptyValue.put ( subPathNode.getNodeValue (), mappedLocationNode.getNodeValue () );
			}
		}
	}


	/**
	 * Gets the last open model unique path.
	 *
	 * @return The last opened model unique path.
	 */
	public String getLastOpenModelUniquePath () {
		return this._openModelUniquePath;
	}

	/**
	 * Gets the last open model context id.
	 *
	 * @return The context id, may be null if none is available.
	 */
	public String getLastOpenModelContextId () {
		return this._modelContextId;
	}

	/**
	 * Shall be used to retrieve all locations for a specific model.</br>
	 * The caching locations may be null if none exist for the unique path.
	 *
	 * @param uniquePath the unique path
	 * @return all managed file locations that belong to the given uniquePath. WARNING: May return NULL
	 */
	public synchronized Map<String, String> getManagedFileCacheLocations ( String uniquePath ) {
		if ( this._document == null ) {
			readFile ();
		}

		// Null for a path never seen; callers must check.
		return this._managedFileLocations.get ( uniquePath );
	}

	/**
	 * Gets or creates a cache location for the given unique path in the given container.
	 *
	 * @param uniquePath The unique path to get or create the caching location for
	 * @param subPath The name of the caching location inside the caching container for this model
	 * @return A new caching location if one didn't exist yet, or an existing one specified by subPath
	 */
	public synchronized String getOrCreateManagedFileCacheLocation ( String uniquePath, String subPath ) {
		// Get the managed file cache locations
		Map<String, String> managedFileCacheLocations = getManagedFileCacheLocations ( uniquePath );

		// If it doesn't exist yet, initialize it
		if ( managedFileCacheLocations == null ) {
			// The new empty map is written to disk only together with its first mapping by
			// rewriteMappedLocation.
			managedFileCacheLocations = new HashMap<> ();
			this._managedFileLocations.put ( uniquePath, managedFileCacheLocations );
		}

		// See if there already is a mapped location for specified subPath
		String mappedLocation = managedFileCacheLocations.get ( subPath );

		// If it is not null, we can return it right here
		if ( mappedLocation != null ) {
			return mappedLocation;
		} else {
			// Else, generate a new internal ID for mapped location and rewrite, before returning it
			String newGeneratedMappedLocation = UUID.randomUUID ().toString ();

			// But make it available both for the local vars and on disk
			managedFileCacheLocations.put ( subPath, newGeneratedMappedLocation );
			// Rewrites the whole file for every new mapping.
			rewriteMappedLocation ();

			// Finally return
			return newGeneratedMappedLocation;
		}
	}


	/**
	 * Rewrites the mapped location whenever the cache is altered in a MAP.<br>
	 * It will write everything, even those entries which weren't altered but this doeen't matter.
	 */
	private void rewriteMappedLocation () {

		// Get the root node and clear from everything to rebuild everything
		Node rootNode = this._document.getDocumentElement ();

		// Removes only the children; the root attributes with the last open model survive the
		// rebuild.
		while ( rootNode.hasChildNodes () ) {
			rootNode.removeChild ( rootNode.getFirstChild () );
		}

		// Iterate through the cache and rebuild the document based on it
		for ( Map.Entry< String, Map< String, String > > modelDescriptionEntry : this._managedFileLocations.entrySet () ) {
			// Create a node
			Node modelDescriptionNode = this._document.createElement ( ELEMENT_MODEL_DESCRIPTION );
			// And the attributes
			Attr uniquePathAttribute = this._document.createAttribute ( ATTRIBUTE_MODEL_UNIQUE_PATH );
			uniquePathAttribute.setNodeValue ( modelDescriptionEntry.getKey () );
			modelDescriptionNode.getAttributes ().setNamedItem ( uniquePathAttribute );

			rootNode.appendChild ( modelDescriptionNode );

			// Shortcut the locationPathMap
			Map<String, String> locationMappings = modelDescriptionEntry.getValue ();

			for ( Map.Entry< String, String > locationMappingEntry : locationMappings.entrySet () ) {
				// Create a node
				Node locationMappingNode = this._document.createElement ( ELEMENT_LOCATION_MAPPING );
				// And the attributes
				Attr subPathAttribute = this._document.createAttribute ( ATTRIBUTE_SUB_PATH );
				Attr mappedLocationAttribute = this._document.createAttribute ( ATTRIBUTE_MAPPED_LOCATION );
				subPathAttribute.setNodeValue ( locationMappingEntry.getKey () );
				mappedLocationAttribute.setNodeValue ( locationMappingEntry.getValue () );

				locationMappingNode.getAttributes ().setNamedItem ( subPathAttribute );
				locationMappingNode.getAttributes ().setNamedItem ( mappedLocationAttribute );

				// And finally add
				modelDescriptionNode.appendChild ( locationMappingNode );
			}
		}

		// Store the document on disk
		saveDocument ();
	}


	/**
	 * Gets the managed file cache location.
	 *
	 * @param uniquePath the unique path
	 * @param subPath the sub path
	 * @return the managed file cache location
	 */
	public synchronized String getManagedFileCacheLocation ( String uniquePath, String subPath ) {
		// Get the caches for this location
		Map<String, String> managedFileCacheLocations = getManagedFileCacheLocations ( uniquePath );

		if ( managedFileCacheLocations == null ) {
			return null;
		}

		// Try to get the cache location
		String mappedLocation = managedFileCacheLocations.get ( subPath );

		// Null for an unknown subPath or an unknown uniquePath.
		return mappedLocation;
	}
	
	/**
	 * Remove all managed file cache locations.
	 */
	public synchronized void removeAllManagedFileCacheLocations () {
		if ( this._document == null ) {
			readFile ();
		}
		
		this._managedFileLocations.clear();
		
		// Writes a root element without children that keeps the last open model attributes.
		rewriteMappedLocation();
	}

}
