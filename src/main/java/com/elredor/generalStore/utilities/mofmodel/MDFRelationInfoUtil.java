/*
 * Scans a relation's marker attributes and returns the first whose marker identifier equals
 * "ChangedMarker".
 */
package com.elredor.generalStore.utilities.mofmodel;

import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class MDFRelationInfoUtil {

	public static MDFMarkerAttributeInfo getChangedMarkerInfo(final MDFRelationInfo relationInfo) {
		for (final MDFMarkerAttributeInfo markerAttributeInfo : relationInfo.getMarkerAttributes()) {
			if ("ChangedMarker".equals(markerAttributeInfo.getMarkerIdentifier().getMarker())) { //$NON-NLS-1$
				return markerAttributeInfo;
			}
		}
		// Null when no marker attribute matches, so callers must check before use.
		return null;
	}
	
}
