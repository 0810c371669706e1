package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.mdf.IMDFModelAccess;
import aquintos.utilities.collections.HashSet;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * Helper class for the MDFXMIWriter class.
 */
public final class MDFXMIWriterHelper {
	/**
	 * Constructor to prevent instantiation.
	 */
	private MDFXMIWriterHelper() {
		// private constructor
	}

	/**
	 * shrinks the given name to its last two parts: abc.def.ghi is mapped to def.ghi.
	 * 
	 * @param longName
	 *            the long name.
	 * @return the short name.
	 */
	public static String shrinkName(final String longName) {
		// Names with fewer than two dots are returned unchanged. For example, "a.b" stays "a.b"
		// and "abc.def.ghi" becomes "def.ghi". A null name throws NullPointerException.
		String returnName = longName;
		if (longName.indexOf('.') > -1) {
			String temp = longName.substring(0, longName.lastIndexOf('.'));
			if (temp.indexOf('.') > -1) {
				returnName = longName.substring(temp.lastIndexOf('.') + 1);
			}
		}
		return returnName;
	}

	/**
	 * Adds recursively all children of all given MDFObjects and all their parents to the resultSet
	 * 
	 * @param resultSet
	 *            the result set
	 * @param sourceSet
	 *            the set of obejcts to write
	 * @param withChildren
	 *            if the children should be added
	 */
	static void propagate(final Set<MDFObject> resultSet, Set<MDFObject> sourceSet, boolean withChildren) {
		Set<MDFObject> artifactsWithChildren = new HashSet<>();
		Set<MDFObject> allParents = new HashSet<>();

		for (MDFObject mdfObject : sourceSet) {
			if (withChildren) {
				// Children are collected straight into the shared set, so objects found through
				// several sources are kept once.
				MDFObjectUtil.getAllChildrenRecursive(mdfObject, artifactsWithChildren);
			}

			// The source object itself is always included, even when children are not requested.
			artifactsWithChildren.add(mdfObject);

			// Parents are added whether or not children are requested, so the containment path to
			// each object is written too.
			allParents.addAll(MDFObjectUtil.getAllParents(mdfObject));
		}

		// append the new artifacts to the resultSet
		resultSet.addAll(artifactsWithChildren);
		resultSet.addAll(allParents);

		Set<MDFObject> newChildrens = new HashSet<MDFObject>();

		// if there are new childrens, write them too
		if (!newChildrens.isEmpty()) {
			propagate(resultSet, newChildrens, withChildren);
		}

	}

	/**
	 * Checks if a branch support is available.
	 * 
	 * @param theModel
	 *            The model to check
	 * @return <code>true</code> if a branch support is possible, <code>false</code> otherwise
	 */
	static boolean hasBranchSupport(MDFObject theModel) {
		IMDFModelAccess<?, ?> db = theModel.mdfGetOutermostPackage().getDB();

		if (db == null) {
			return true;
		} else {
			return db.getDatabaseSupportKnowledge().hasBranchSupport();
		}
	}

	/**
	 * Iterate the whole object tree below {@code root} without recursion.
	 */
	static void iterateIterative(MDFObject root, IMDFObjectModelTraverseVisitor visitor) {
		// An explicit stack is used so that very deep trees cannot overflow the call stack.
		Deque<MDFIterativeTreeTraversalState> toProcess = new ArrayDeque<>();

		// add starting point
		toProcess.push(new MDFIterativeTreeTraversalState(root, visitor));

		while (!toProcess.isEmpty()) {
			// The state is peeked rather than popped, so an element stays on the stack until all
			// its children are done. This is what makes artifactFinished follow its children.
			MDFIterativeTreeTraversalState currentWriterWrapper = toProcess.peek();
			MDFObject artifact = currentWriterWrapper.getMDFObject();
			// An artifact the visitor rejects gets no callbacks, and neither does anything below
			// it.
			if (!visitor.isWriteArtifact(artifact)) {
				// not relevant maybe older version
				toProcess.pop();
				continue;
			}

			boolean hasChildren = true;

			if (!currentWriterWrapper.isOpenend()) {
				// inform visitor about the element write start.
				currentWriterWrapper.markOpenend();
				// An artifact with no writable child gets only artifactStartedNoContent and never
				// artifactFinished.
				if (artifact.children().anyMatch(visitor::isWriteArtifact)) {
					visitor.artifactStarted(artifact);
				} else {
					visitor.artifactStartedNoContent(artifact);
					// only start the artifact and return
					hasChildren = false;
					toProcess.pop();
				}

			}
			// should we iterate into children?
			if (hasChildren) {
				// A null result means all children of this element have been visited.
				MDFObject nextChild = currentWriterWrapper.getNextChild();
				// are there more children?
				if (nextChild == null) {
					// inform visitor about the element write end.
					visitor.artifactFinished(artifact);
					// we are done.
					toProcess.pop();
					continue;
				}
				// add next child to queue
				MDFIterativeTreeTraversalState nextTaskForChild = new MDFIterativeTreeTraversalState(nextChild, visitor);
				toProcess.push(nextTaskForChild);
			}

		}
	}

	static MDFObject getVersionRoot(MDFObject obj) {
		if (obj.mdfIsMDFContainerRoot()) {
			return obj;
		}
		// A non-root object must have a container, otherwise this throws NullPointerException. The
		// result may still be null, and callers check for that.
		return obj.mdfGetMDFContainer().mdfGetRoot();
	}

	static String getXMI11Name(MDFObject element, Map<String, String> longName2XMI11Name, AbstractMDFXMIWriter writer) {
		String longName = element.mdfGetClass().mdfGetQualifiedMofName();
		// The name is computed once per qualified class name and then reused from the map. For
		// example, prefix "UML" and class "Class" give "UML:Class". Because of String.valueOf, a
		// null prefix gives "null:Class".
		return longName2XMI11Name.computeIfAbsent(longName, (key) -> {
			String nsURI = writer.getNsURI(element);
			String nsPrefix = writer.getNsPrefix(nsURI);
			return new StringBuilder(String.valueOf(nsPrefix)).append(":").append(element.mdfGetClass().mdfGetMofName()).toString();
		});
	}

	/**
	 * Write the checkout information of the given {@link InternalMDFObject} to the given attribute map.
	 * 
	 * @param theElement
	 *            the MDFObject in the model.
	 * @param attrMap
	 *            the map to add the values to.
	 * @param copyFlagsFromVersionObject
	 *            true, if the flags for latest and checkout should be copied from the corresponding Version object, false if they should be taken from the given MDFObject.
	 */
	static void writeCheckoutInformation(final InternalMDFObject theElement, final Map<String, CharSequence> attrMap, boolean copyFlagsFromVersionObject) {
		// When the version root cannot be found, the flags fall back to the element's own values,
		// so both attributes are always written.
		if (copyFlagsFromVersionObject) {
			MDFObject root = getVersionRoot(theElement);
			if (root == null) {
				Log.warning("Could not find version object for element {0} with UUID: {1}", theElement, theElement.getUUID());
				attrMap.put("gmd.checkout", String.valueOf(theElement.isCheckedout()));
				attrMap.put("gmd.latest", String.valueOf(theElement.isNewestRevision()));
			} else {
				attrMap.put("gmd.checkout", String.valueOf(root.isCheckedout()));
				attrMap.put("gmd.latest", String.valueOf(root.isNewestRevision()));
			}
		} else {
			attrMap.put("gmd.checkout", String.valueOf(theElement.isCheckedout()));
			attrMap.put("gmd.latest", String.valueOf(theElement.isNewestRevision()));
		}
	}
}
