/*
 * Derives and recognises marker attribute names by adding or testing the suffixes "DefaultMarker"
 * and "ChangedMarker" on an attribute name.
 */
package vi.mdf.nodsl.modeling.util;

@Deprecated
public class MarkerUtil {

	public static String getDefaultMarkerAttributeName( String attributeName ){
		return getMarkerAttributeName(attributeName);
	}

	private static String getMarkerAttributeName( String attributeName ){
		return attributeName + "DefaultMarker";
	}

	public static String getChangeMarkerAttributeName( String attributeName ){
		return attributeName + "ChangedMarker";
	}


	/**
	 * Expects a name ending in "DefaultMarker" and strips those 13 characters, so
	 * "colorDefaultMarker" gives "color"; a name shorter than the suffix throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getRootAttributeNameForDefaultMarker( String defaultMarkerName ){
		String rootAttributeName = defaultMarkerName.substring(0, defaultMarkerName.length() - "DefaultMarker".length() );
		return rootAttributeName;
	}

	public static boolean isDefaultMarker( String attributeName ){
		return attributeName.endsWith("DefaultMarker");
	}

	public static boolean isChangeMarker( String attributeName ){
		return attributeName.endsWith("ChangedMarker");
	}

}
