/*
 * Orders metamodel change ids by the ISO instant written before their first semicolon. An id that
 * is null, has no prefix before a semicolon, or fails to parse counts as epoch zero.
 */
package vi.mdf.nodsl.modeling.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class MDFMetamodelChangeIdUtil {

	public static int compareMetamodelChangeIds(final String changeId1, final String changeId2) {
		final Timestamp timestampChangeId1 = readTimestampFromChangeId(changeId1);
		final Timestamp timestampChangeId2 = readTimestampFromChangeId(changeId2);
		return timestampChangeId1.compareTo(timestampChangeId2);
	}

	/**
	 * True when the first id's timestamp is not after the second's, so two unparsable ids compare
	 * equal and yield true.
	 */
	public static boolean isMetamodelChangeIdOlderOrEqualThan(final String changeId1, final String changeId2) {
		if (compareMetamodelChangeIds(changeId1, changeId2) <= 0) {
			return true;
		}
		return false;
	}

	private static final Timestamp readTimestampFromChangeId(final String changeId) {
		if (changeId == null) {
			return new Timestamp(0);
		}
		final int pos = changeId.indexOf(";");
		// A pos of -1 means there is no semicolon and a pos of 0 means the prefix is empty; both
		// fall back to epoch zero.
		if (pos <= 0) {
			return new Timestamp(0);
		}
		final String candidateForTimestamp = changeId.substring(0, pos);
		try {
			final Instant time = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(candidateForTimestamp));
			return new Timestamp(time.toEpochMilli());
		} catch (final DateTimeParseException e) {
			return new Timestamp(0);
		}
	}
}
