/*
 * Produces a text dump of one MDFObject in three sections appended in order to _output: the class
 * name with UUID, XMIID and branch display name, then every attribute, then each non-empty
 * reference with its targets. The sections share the mutable _indent, which each sets to two
 * spaces and resets to empty before returning, so the next section's header starts unindented.
 * toString builds a fresh printer per call.
 */
package vi.mdf.nodsl.modeling.util.info;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * This class prints all (attributes and relations) available informations of
 * some arbitrary MDFObject.
 * 
 */
public class MDFObjectPrinter {

	private String _marker = "---";

	// --- default indent
	private static final String _defaultIndent = "";
	private String _indent = _defaultIndent;

	/**
	 * Kept across calls, so a second createInfo on the same printer returns the earlier dump
	 * followed by a new one.
	 */
	private StringBuffer _output = new StringBuffer();
	private MDFObject _mdfObject;

	private MDFObjectPrinter(MDFObject mdfObject) {
		_mdfObject = mdfObject;
	}

	/**
	 * Creates info string for some MDFObject. It includes all available
	 * informations:
	 * 
	 * ________________________________________________ class name
	 * ------------------------------------------------ information about mdf
	 * object (UUID, XMIID, BdN etc.) ------------------------------------------------
	 * --- attributes --- ------------------------------------------------
	 * attribute 1 -> value attribute 2 -> value . . . ------------------------------------------------
	 * --- relations --- ------------------------------------------------ relation
	 * 1 for relation in relation 1 mdf object UUID + XMIID relation 1 mdf
	 * object UUID + XMIID . . . relation 2 . . . ...
	 * ________________________________________________
	 * 
	 * @return the info string.
	 */
	public String createInfo() {
		_output.append(createObjectInfo());
		_output.append(createAttributeInfo());
		_output.append(createRelationsInfo());
		return _output.toString();
	}

	private Object createAttributeInfo() {
		StringBuffer sbuf = new StringBuffer();
		append(sbuf, _marker + "attributes" + _marker);
		sbuf.append(System.lineSeparator());
		_indent = "  ";

		// The object must be an InternalMDFObject or the cast throws ClassCastException; each
		// value is rendered through MDFObjectUtil.getPrimaryLocaleString against the object's
		// outermost package, giving lines such as "  name -> value".
		Map<MDFAttributeInfo, Object> attributes = ((InternalMDFObject) _mdfObject).mdfGetAttributes();
		for (Map.Entry<MDFAttributeInfo, Object> attributeEntry : attributes.entrySet()) {
			String attributeName = attributeEntry.getKey().getName();
			String attributeValue = MDFObjectUtil.getPrimaryLocaleString(attributeEntry.getValue(), _mdfObject.mdfGetOutermostPackage());
			append(sbuf, attributeName + " -> " + attributeValue);
			sbuf.append(System.lineSeparator());
		}
		resetIndent();
		return sbuf.toString();
	}

	private String createObjectInfo() {
		StringBuffer sbuf = new StringBuffer();
		// The header line uses the runtime Java class name rather than the model type, and is
		// never indented.
		sbuf.append(_mdfObject.getClass().getName());
		sbuf.append(System.lineSeparator());
		_indent = "  ";
		append(sbuf, "UUID: " + _mdfObject.getUUID());
		sbuf.append(System.lineSeparator());
		append(sbuf, "XMIID: " + _mdfObject.getXMIID());
		sbuf.append(System.lineSeparator());
		append(sbuf, "branch display name: " + _mdfObject.mdfGetBranchDisplayName());
		resetIndent();
		sbuf.append(System.lineSeparator());
		return sbuf.toString();
	}

	private Object createRelationsInfo() {
		StringBuffer sbuf = new StringBuffer();
		append(sbuf, _marker + "relations" + _marker);
		sbuf.append(System.lineSeparator());
		_indent = "  ";

		for (MDFReference reference : _mdfObject.mdfReferences(MDFReferenceIteratorKind.ALL, false)) {

			// References without targets are skipped, so no relation name is printed without
			// entries beneath it.
			if (reference.asCollection().isEmpty()) {
				continue;
			}

			String relationName = reference.getRoleName();
			append(sbuf, "relation name: " + relationName);
			sbuf.append(System.lineSeparator());
			// Targets go one level deeper: the relation name sits at two spaces and each target
			// line at four, as in "    ClassName; UUID: x; XMIID: y"; the saved indent is restored
			// afterwards so the next relation name stays at two.
			String oldIndent = _indent;
			_indent = _indent + "  ";

			for (MDFObject child : reference) {
				String classNameOfRelation = child.getClass().getName();
				String relationInfo = classNameOfRelation + "; " + "UUID" + ": " + child.getUUID() + "; " + "XMIID" + ": " + child.getXMIID();
				append(sbuf, relationInfo);
				sbuf.append(System.lineSeparator());
			}

			_indent = oldIndent;
		}
		resetIndent();
		return sbuf.toString();
	}

	private void resetIndent() {
		_indent = _defaultIndent;
	}

	/**
	 * Only the value is indented; callers append the line separator themselves.
	 */
	private void append(StringBuffer sbuf, String value) {
		sbuf.append(_indent);
		sbuf.append(value);
	}

	public static MDFObjectPrinter build(MDFObject mdfObject) {
		return new MDFObjectPrinter(mdfObject);
	}

	/*------------------------
	 *                        *
	 *  STATIC METHODS        * 
	 *                        *
	 ------------------------*/
	
	public static String toString(MDFObject mdfObject) {
		MDFObjectPrinter printer = build(mdfObject);
		String info = printer.createInfo();
		return info;
	}

}
