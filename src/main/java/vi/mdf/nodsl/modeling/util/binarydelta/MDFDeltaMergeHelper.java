package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.io.IBinaryReader;
import aquintos.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for the binary-delta-merge. Provides convenient methods for the composite-relations analyst.
 */
public class MDFDeltaMergeHelper
{
	private final IBinaryReader _deltaModelReader;
	
	/**
	 * @param deltaModelReader
	 */
	public MDFDeltaMergeHelper(IBinaryReader deltaModelReader)
	{
		_deltaModelReader = deltaModelReader;
	}
	
	/**
	 * Always returns null.
	 * 
	 * @param deltaObjects
	 *            the map
	 * @return null
	 */
	private Map<String, DeltaObjectInfo> enhanceDeltaTreeObjectWithRelationsInfo(Map<String, DeltaObjectInfo> deltaObjects)
	{
		return null;
	}
	
	/**
	 * Read list of objects from delta.
	 * 
	 * @return information about the read objects, keyed by xmiid
	 * @throws IOException
	 */
	public Map<String, DeltaObjectInfo> readContainedObjectsFromDelta() throws IOException
	{
		Map<String, DeltaObjectInfo> result = new HashMap<>();
		boolean continueReadingObjectsByteArray = true;
		// The first marker comes from readNextType, later ones from getNextMarker after each
		// record has been read.
		int type = _deltaModelReader.readNextType();
		
		while(continueReadingObjectsByteArray)
		{
			// Both a non-negative marker and -1 end the objects section; unknown negative markers
			// are skipped without reading a payload.
			if(type < 0)
			{
				switch(type)
				{
					case -8:
					case -7:
					{
						_deltaModelReader.readObjectInfo();
						String uuid = _deltaModelReader.getUuid();
						String xmiid = _deltaModelReader.getObjectName();
						String name = null;
						
						if(_deltaModelReader.areAttributesFollowed())
						{
							while(_deltaModelReader.readNextAttribute())
							{
								// Only this attribute supplies the name; all other attributes are
								// read past and dropped.
								if("commoncore.AbstractNameAttributeArtefact.name".equals(_deltaModelReader
								        .getAttName()))
								{
									// The literal string "null" counts as no name, so name stays
									// null.
									if(!"null".equals(_deltaModelReader.getAttValue()))
									{
										name = _deltaModelReader.getAttValue();
									}
								}
							}
						}
						DeltaObjectInfo objectInfo = DeltaObjectInfo.createInstance(xmiid, uuid, name,
						        _deltaModelReader.getObjectClass(), type == -8);
						// A repeated xmiid replaces the earlier entry.
						result.put(xmiid, objectInfo);
						break;
					}
					case -9:
					{
						_deltaModelReader.readChangedUUID();
						break;
					}
					case -6:
					{
						_deltaModelReader.readRemovedMetaData();
						break;
					}
					case -19:
					{
						_deltaModelReader.readReadOnlyMetaData();
						break;
					}
					case -20:
					{
						_deltaModelReader.readNoReadAccessMetaData();
						break;
					}
					case -1:
					{
						continueReadingObjectsByteArray = false;
						break;
					}
					default:
					{
						// do nothing
						break;
					}
				}
			}
			else
			{
				continueReadingObjectsByteArray = false;
				break;
			}
			type = _deltaModelReader.getNextMarker();
		}
		return result;
	}
	
	/**
	 * Save log of objects without relations to tmp file
	 * 
	 * @param out
	 *            text containing data
	 */
	public static void saveLogToFile(String out, String fileName)
	{
		FileWriter writer = null;
		File tmpFile;
		try
		{
			// The file is placed inside java.io.tmpdir, whether or not tmpdir ends with a separator.
			String fullFileName = new File(System.getProperty("java.io.tmpdir"), fileName + ".log").getPath();
			tmpFile = new File(fullFileName);
			
			// Any existing file of that name is replaced.
			if(tmpFile.exists())
			{
				tmpFile.delete();
			}
			
			tmpFile.createNewFile();
			
			writer = new FileWriter(tmpFile);
			writer.write(out.toString());
		}
		catch(IOException e)
		{
			// Failures are logged, not rethrown; the writer is still closed in finally.
			Log.logException("", e);
		}
		finally
		{
			try
			{
				if(writer != null)
				{
					writer.close();
				}
			}
			catch(IOException e)
			{
				Log.logException("", e);
			}
		}
	}
}
