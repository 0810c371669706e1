package vi.mdf.nodsl.modeling.util.xmi;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects what a reader in robust mode skipped: elements whose type the metamodel does not know,
 * and attributes that the element's class does not have. Each is counted by its name, so a type
 * skipped a thousand times is listed once.
 */
public class RobustModeSkippedElementsReport {

	/** Skipped type name to the number of elements skipped with it. */
	private final Map<String, Integer> _skippedTypes = new TreeMap<>();

	/** Qualified class name to skipped attribute name to the number of values skipped. */
	private final Map<String, Map<String, Integer>> _skippedAttributes = new TreeMap<>();

	/**
	 * Records one element skipped because its type is unknown.
	 *
	 * @param typeName
	 *            the type name as it appears in the file
	 */
	public void addSkippedType(String typeName) {
		_skippedTypes.merge(String.valueOf(typeName), 1, Integer::sum);
	}

	/**
	 * Records one attribute value skipped because the class has no such attribute.
	 *
	 * @param className
	 *            the qualified name of the element's class
	 * @param attributeName
	 *            the attribute name as it appears in the file
	 */
	public void addSkippedAttribute(String className, String attributeName) {
		_skippedAttributes.computeIfAbsent(String.valueOf(className), k -> new TreeMap<>())
				.merge(String.valueOf(attributeName), 1, Integer::sum);
	}

	/**
	 * @return a readable summary: the skipped types and the skipped attributes per class, each with
	 *         its count, sorted by name
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Robust mode read report: ");
		if (_skippedTypes.isEmpty() && _skippedAttributes.isEmpty()) {
			return builder.append("nothing skipped.").toString();
		}
		builder.append(_skippedTypes.size()).append(" unknown type(s) skipped");
		for (Map.Entry<String, Integer> type : _skippedTypes.entrySet()) {
			builder.append("\n  type ").append(type.getKey()).append(": ").append(type.getValue())
					.append(" element(s)");
		}
		int attributeCount = 0;
		for (Map<String, Integer> attributes : _skippedAttributes.values()) {
			attributeCount += attributes.size();
		}
		builder.append("\n").append(attributeCount).append(" unknown attribute(s) skipped");
		for (Map.Entry<String, Map<String, Integer>> owner : _skippedAttributes.entrySet()) {
			for (Map.Entry<String, Integer> attribute : owner.getValue().entrySet()) {
				builder.append("\n  attribute ").append(owner.getKey()).append('.').append(attribute.getKey())
						.append(": ").append(attribute.getValue()).append(" value(s)");
			}
		}
		return builder.toString();
	}
}
