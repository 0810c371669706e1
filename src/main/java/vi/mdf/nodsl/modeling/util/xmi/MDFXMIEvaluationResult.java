/*
 * Plain holder for what header evaluation found in an XMI file, such as versions, exporter
 * details, namespace URIs keyed by prefix and the transitional version and mode. Every field
 * starts null except the namespace map, which starts empty. Each field is filled only through its
 * setter.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import java.util.HashMap;
import java.util.Map;

import vi.mdf.nodsl.modeling.TransitionalMode;

public class MDFXMIEvaluationResult
{
	private String _xmiVersion;
	private String _mmName;
	private String _mmVersion;
	private String _exporter;
	private String _exporterVersion;
	/**
	 * setNsURIs stores the caller's map itself and may store null, so addNsURIs recreates an empty
	 * map before adding.
	 */
	private Map<String, String> _nsURIs = new HashMap<>();
	private String _transitionalVersion;
	private TransitionalMode _transitionalMode;


	public String getXmiVersion()
	{
		return _xmiVersion;
	}


	public void setXmiVersion(final String theXmiVersion)
	{
		_xmiVersion = theXmiVersion;
	}


	public String getMmName()
	{
		return _mmName;
	}


	public void setMmName(final String theMmName)
	{
		_mmName = theMmName;
	}


	public String getMmVersion()
	{
		return _mmVersion;
	}


	public void setMmVersion(final String theMmVersion)
	{
		_mmVersion = theMmVersion;
	}


	public String getExporter()
	{
		return _exporter;
	}


	public void setExporter(final String theExporter)
	{
		_exporter = theExporter;
	}


	public String getExporterVersion()
	{
		return _exporterVersion;
	}


	public void setExporterVersion(final String theExporterVersion)
	{
		_exporterVersion = theExporterVersion;
	}


	public Map<String, String> getNsURIs()
	{
		// Returns the live map, so changes made by the caller show up in this result.
		return _nsURIs;
	}


	public void setNsURIs(final Map<String, String> theNsURIs)
	{
		_nsURIs = theNsURIs;
	}


	public void addNsURIs(String thePrefix, String theNSURI)
	{
		if (_nsURIs == null)
		{
			_nsURIs = new HashMap<>();
		}
		// A repeated prefix overwrites the earlier URI.
		_nsURIs.put(thePrefix, theNSURI);

	}

	public String getTransitionalVersion()
	{
		return _transitionalVersion;
	}


	public void setTransitionalVersion(final String theTransitionalVersion)
	{
		_transitionalVersion = theTransitionalVersion;
	}


	public TransitionalMode getTransitionalMode()
	{
		return _transitionalMode;
	}


	public void setTransitionalMode(final TransitionalMode theTransitionalMode)
	{
		_transitionalMode = theTransitionalMode;
	}

}
