/*
 * Callbacks for walking an MDF object tree. MDFIterativeTreeTraversalState asks visitRelation
 * which composite references to enter and reports each entered reference through the started and
 * finished methods.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;

public interface IMDFObjectModelTraverseVisitor
{
	boolean isWriteArtifact(MDFObject theNextChild);


	void artifactStarted(MDFObject theNextChild);


	void artifactFinished(MDFObject nextChild);


	void artifactStartedNoContent(MDFObject theNextChild);


	boolean visitRelation(MDFReference theReference);


	void compositeRelationStarted(MDFReference currentReference);


	void compositeRelationFinished(MDFReference currentReference);

}
