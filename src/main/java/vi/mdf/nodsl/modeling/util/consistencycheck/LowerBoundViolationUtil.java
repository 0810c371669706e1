package vi.mdf.nodsl.modeling.util.consistencycheck;

import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.util.event.MDFObjectProxyCollector;

/**
 * Performs lower bound check of given artifact. Checks are only performed,
 * when the application itself adds relations along the creation process.
 * Other statements do not need to obey this constraint.
 */
public class LowerBoundViolationUtil {

	/**
	 * Consistence check name.
	 */
	public static final String LOWER_BOUND_CHECK_NAME = Messages.getString("LowerBoundViolationUtil.rulename");

	/**
	 * Verifies if a consistence check is relevant for the given artifact.
	 * 
	 * @param objectToAnalyze
	 *            the object to analyze.
	 * @return <code>true</code> if lower bound check applies to the given
	 *         artifact.
	 */
	public static boolean isLowerBoundCheckRelevant(final MDFObject objectToAnalyze) {
		// Null and removed objects are never relevant, and artifacts the outermost package reports
		// as hidden are excluded.
		if ((objectToAnalyze != null) && (!objectToAnalyze.mdfIsRemoved())) {
			final MDFOutermostPackage outermostPackage = objectToAnalyze.mdfGetOutermostPackage();
			return !outermostPackage.isHiddenArtifact(objectToAnalyze, false);
		}
		return false;
	}

	/**
	 * Verifies if a given object violates its lower bound attribution.
	 * 
	 * @param objectToAnalyze
	 *            the object to analyze.
	 * @param relationInfo
	 *            the relation to analyze.
	 * @param checkCompositeRelations
	 *            <code>true</code> if compositional relations are to be
	 *            included in lower bound violation analysis.
	 * @return <code>true</code> if the given object violates its lower bound
	 *         attribution.
	 */
	public static boolean hasLowerBoundViolation(final MDFObject objectToAnalyze,
			final MDFRelationInfo relationInfo, boolean checkCompositeRelations) {
		if (objectToAnalyze.mdfIsRemoved()) {
			return false;
		}
		if (!isRelationToBeIgnored(objectToAnalyze, relationInfo, checkCompositeRelations)) {
			final int lowerBound = relationInfo.getLowerBound();
			// A lower bound of 0 or less is always satisfied.
			if (lowerBound > 0) {
				// The collector is registered only around this single-valued read, so whatever
				// proxies it gathers come from this read. The finally block removes it even if the
				// read throws.
				if (!relationInfo.isToTargetMultiple()) {
					final MDFObjectProxyCollector proxyCollector = new MDFObjectProxyCollector(
							objectToAnalyze.mdfGetOutermostPackage());
					objectToAnalyze.mdfGetOutermostPackage().addMDFRefusedActionListener(proxyCollector);
					try {
						final Object value = objectToAnalyze.mdfGetValue(relationInfo);
						if ((value == null) && (!proxyCollector.getAllProxies().isEmpty())) {
							/*
							 * There may be a chance that the value referenced by
							 * this relation is an element which will be
							 * introduced to the model through proxy creation.
							 * Before proxy reloading there is no chance to
							 * check if the lower bound violation applies to the
							 * relation.
							 */
							return false;
						}
						return isInvalidLowerBound(lowerBound, value);
					} finally {
						objectToAnalyze.mdfGetOutermostPackage().removeMDFRefusedActionListener(proxyCollector);
					}
				}
				// Multi-valued relations are read without a collector, so an unresolved element
				// simply counts as missing.
				final Object value = objectToAnalyze.mdfGetValue(relationInfo);
				return isInvalidLowerBound(lowerBound, value);
			}
		}
		return false;
	}

	/**
	 * Verifies if the lower bound restriction is violated.
	 * 
	 * @param lowerBound
	 *            the expected lower bound.
	 * @param value
	 *            the value to analyze.
	 * @return <code>true</code> if the related number of entities does not
	 *         fulfill the lower bound restriction.
	 */
	public static boolean isInvalidLowerBound(int lowerBound, Object value) {
		// Lists are measured by getEstimatedSize, e.g. bound 2 with one element is a violation.
		// Any other non-null value counts as a single element and never violates.
		if (value instanceof InternalMDFList) {
			if (((InternalMDFList) value).getEstimatedSize() < lowerBound) {
				return true;
			}
			return false;
		} else {
			if (value == null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * @param objectToAnalyze
	 *            MDFObject
	 * @param relationInfo
	 *            MDFRelationInfo
	 * @return Currently how much entities are related to the given object.
	 */
	public static int getCurrentCandinality(final MDFObject objectToAnalyze,
			final MDFRelationInfo relationInfo) {
		// Collections are counted by size(). Null counts as 0 and any other value as 1.
		Object value = objectToAnalyze.mdfGetValue(relationInfo);
		if (value == null) {
			return 0;
		} else if (value instanceof Collection) {
			return ((Collection) value).size();
		} else {
			return 1;
		}
	}

	private static boolean isRelationToBeIgnored(MDFObject objectToAnalyze, MDFRelationInfo relationInfo, boolean checkCompositeRelations) {
		final IMDFMetamodelMetadata metamodelMetadata = objectToAnalyze.mdfGetOutermostPackage()
				.getMDFMetamodelMetadata();

		// A null relationInfo is tested before the whitelist lookup and counts as ignored, so
		// hasLowerBoundViolation returns false for it.
		if (relationInfo == null || metamodelMetadata.isLowerBoundCheckWhiteListed(relationInfo)) {
			return true;
		}

		return isCompositeRelationToBeIgnored(relationInfo, checkCompositeRelations);
	}

	private static boolean isCompositeRelationToBeIgnored(final MDFRelationInfo relationInfo, boolean checkCompositeRelations) {
		// Unless composites are requested, relations to a composite target are skipped. So are
		// relations to a composite source whose opposite end has an upper bound of 1.
		if (checkCompositeRelations) {
			return false;
		} else if (relationInfo.isToTargetIsComposite()) {
			return true;
		} else if (relationInfo.isToSourceIsComposite()) {
			if (relationInfo.getOppositeRelationInfo().getUpperBound() == 1) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
