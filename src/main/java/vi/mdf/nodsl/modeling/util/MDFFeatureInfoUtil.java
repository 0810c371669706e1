package vi.mdf.nodsl.modeling.util;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Utility for Attributes and associations.
 *
 */
public class MDFFeatureInfoUtil {

	/**
	 * @return true if attr corresponds to a marker attribute in element; false
	 *         otherwise.
	 */
	public static boolean isMarkerAttribute(final MDFObject element, final String attr) {
		if (element == null) {
			return false;
		}
		final MDFClass<?> mdfClass = element.mdfGetClass();
		if (mdfClass == null) {
			return false;
		}
		// A null or non-attribute feature info gives false, so unknown names and relations are
		// never marker attributes.
		final MDFFeatureInfo featureInfo = mdfClass.mdfGetFeatureInfo(attr);
		 if (featureInfo instanceof MDFAttributeInfo) {
			 final MDFAttributeInfo attribute = (MDFAttributeInfo) featureInfo;
			 if (attribute.isMarkerAttribute()) {
				 return true;
			 }
		}
		return false;
	}

	/**
	 * @param mdfOutermost
	 * 		The outermost from one MM.
	 * @return A relation name which is non-finalizable and server managed as <p>
	 * 		Optional.ofNullable("mdf meta model java package prefix" + "." + "owner class qualifiedName"
	 * 		+ '.' +"refGetRole()")
	 */
	public static Optional<String> getSingletonNonFinalizableServerManagedRelationName(
			final MDFOutermostPackage mdfOutermost) {
		// A null outermost throws NullPointerException here.
		// getPackagePrefixedQualifiedFeatureInfoName returns empty instead.
		Objects.requireNonNull(mdfOutermost);

		final Map<MDFClass<? extends MDFObject>, MDFRelationInfo> nonFinalizableServerManagedRelationOwnerClasses =
				mdfOutermost.getNonFinalizableServerManagedRelationOwnerClasses();

		final int nonFinalizableServerManagedOwnerAmount =
				nonFinalizableServerManagedRelationOwnerClasses.keySet().size();

		// At most one owner class is accepted. Any more throws, and the message lists the owners
		// found.
		if (nonFinalizableServerManagedOwnerAmount > 1) {
			throw new IllegalStateException(String.format("The outermost with mm %s "
					+ "should not have more than one "
					+ "non finalizable server managed relation owner, but has %s",
							mdfOutermost.getMetaModelName(),
							nonFinalizableServerManagedRelationOwnerClasses));
		}

		if (nonFinalizableServerManagedOwnerAmount == 0) {
			return Optional.empty();
		}

		// The map holds exactly one entry at this point, so its first value is the singleton
		// relation.
		final MDFRelationInfo singletonRelation = nonFinalizableServerManagedRelationOwnerClasses.values()
				.iterator().next();
		return getPackagePrefixedQualifiedFeatureInfoName(singletonRelation, mdfOutermost);
	}

	/**
	 * @return Optional.ofNullable("mdf meta model java package prefix" + "." + "owner class qualifiedName"
	 * 		+ '.' +"refGetRole()")
	 */
	public static Optional<String> getPackagePrefixedQualifiedFeatureInfoName(final MDFFeatureInfo mdfFeatureInfo,
			final MDFOutermostPackage mdfOutermost) {
		if (mdfFeatureInfo == null || mdfOutermost == null) {
			return Optional.empty();
		}

		final String packagePrefix = mdfOutermost.mdfGetMetaModelJavaPkgPrefix();
		// String.valueOf turns a null prefix into "null", so the result is never empty here. For
		// example, prefix "a.b" with qualified name "C.role" gives "a.b.C.role".
		return Optional.ofNullable(new StringBuilder(String.valueOf(packagePrefix))
				.append(".").append(mdfFeatureInfo.getQualifiedName()).toString());
	}
}
