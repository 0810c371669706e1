/*
 * Renders the containment tree below an MDFObject as an ASCII tree, one line per element built by
 * getName. Each node is wrapped in its own printer, and the children created by getChildren share
 * their parent's StringBuffer. The recursive print therefore writes the whole subtree into the
 * root's buffer, which the root then returns.
 */
package vi.mdf.nodsl.modeling.util.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class MDFOutermostPackagePrinter {

	private String _name;
	private StringBuffer _sb = new StringBuffer();
	private MDFObject _mdfObject;
	
	public MDFOutermostPackagePrinter(MDFObject mdfObject) {
		_mdfObject = mdfObject;
		_name = getName(mdfObject);
	}
	
	public String print() {
		String print = print("", true);
		return print;
	}

	private String print(String prefix, boolean isTail) {
		_sb.append(prefix + (isTail ? "+-- " : "|-- ") + _name);
		_sb.append(System.lineSeparator());
		
		List<MDFOutermostPackagePrinter> children = getChildren();
		// All but the last child are drawn with "|-- " and the last with "+-- "; below a non-last
		// node the prefix grows by "¦   ", below a last node by four spaces, so root R with
		// children A (holding C) and B prints "+-- R", "    |-- A", "    ¦   +-- C", "    +-- B".
		for (int i = 0; i < children.size() - 1; i++) {
			children.get(i).print(prefix + (isTail ? "    " : "¦   "), false);
		}
		if (children.size() > 0) {
			children.get(children.size() - 1).print(prefix + (isTail ? "    " : "¦   "), true);
		}
		return _sb.toString();
	}
	
	private List<MDFOutermostPackagePrinter> getChildren() {
		Set<MDFObject> elementContents = _mdfObject.mdfGetElementContents();
		// A null content set makes the element a leaf.
		if (elementContents == null) {
			return new ArrayList<MDFOutermostPackagePrinter>();
		}
		List<MDFOutermostPackagePrinter> retVal = new ArrayList<>();
		for (MDFObject mdfObject : elementContents) {
			MDFOutermostPackagePrinter mdfObjectPrintWrapper = new MDFOutermostPackagePrinter(mdfObject);
			mdfObjectPrintWrapper._sb = _sb;
			retVal.add(mdfObjectPrintWrapper);
		}
		return retVal;
	}

	public static String getName(MDFObject mdfObject) {
		String name = mdfObject.refGetElementName() + " (" + mdfObject.getClass().getName() + ")" +
				"; " + "UUID" + ": " + mdfObject.getUUID() + "; " + "XMIID" + ": " + mdfObject.getXMIID();
		return name;
	}
	
	public static String printMDFOutermostPackage(MDFOutermostPackage outermostPackage) {
		Set<MDFObject> roots = outermostPackage.getRoots();
		String retVal = "";
		// Each root gets its own printer and buffer, and the trees are concatenated in the set's
		// iteration order.
		for (MDFObject root : roots) {
			MDFOutermostPackagePrinter printWrapper = new MDFOutermostPackagePrinter(root);
			retVal += printWrapper.print();
		}
		return retVal;
	}
	
	public static String printMDFOutermostPackage(MDFObject mdfObject) {
		String retVal = printMDFOutermostPackage(mdfObject.mdfGetOutermostPackage());
		return retVal;
	}
	
	public static String printSubtree(MDFObject mdfObject) {
		MDFOutermostPackagePrinter printWrapper = new MDFOutermostPackagePrinter(mdfObject);
		String retVal = printWrapper.print();
		return retVal;
	}
	
}
