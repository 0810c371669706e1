/*
 * Decides per relation whether the calculation skips it: composite on either end, non-finalizable
 * server managed, or lacking an "IsSubModelForeign" marker attribute. Answers are kept in a static
 * map shared by all callers.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class SubModelForeignBlacklist {
	// Caches the precalculated blacklist flag per relation info.
	private static final Map<MDFRelationInfo, Boolean> BLACKLISTED_RELATION_INFOS = new HashMap<>();

	public static boolean isBlacklisted(MDFRelationInfo relationInfo) {
		return BLACKLISTED_RELATION_INFOS.computeIfAbsent(relationInfo,
						a -> calculateIsBlacklisted(a)).booleanValue();
	}

	private static boolean calculateIsBlacklisted(MDFRelationInfo relationInfo) {
		// Composite and non-finalizable server managed relations are excluded.
		if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite()) {
			return true;
		}
		if (relationInfo.isNonFinalizableServerManaged()) {
			return true;
		}
		// Any relation that passes the first two tests is still skipped unless it carries the
		// marker.
		return !hasSubModelForeignMarker(relationInfo);
	}

	private static boolean hasSubModelForeignMarker(MDFRelationInfo relationInfo) {
		// The marker is matched by exact, case-sensitive string equality.
		for (MDFMarkerAttributeInfo markerAttributeInfo : relationInfo.getMarkerAttributes()) {
			if ("IsSubModelForeign".equals(markerAttributeInfo.getMarkerIdentifier().getMarker())) {
				return true;
			}
		}
		return false;
	}
}
