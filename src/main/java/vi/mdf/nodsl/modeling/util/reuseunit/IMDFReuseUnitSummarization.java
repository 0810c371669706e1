package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.Pair;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Contains the results of the summarized reuse unit.
 */
public interface IMDFReuseUnitSummarization {

    /**
     * The summarized reuse-unit.
     *
     * @return the reuse unit resulting from the transformation
     */
    MDFReuseUnit getSummarizedReuseUnit();

    /**
     * The core of the summarized reuse unit.
     *
     * @return the summarized core of the transformed reuse unit
     */
    Collection<MDFObject> getSummarizedCore();

    /**
     * The boundary of the summarized reuse unit.
     *
     * @return the summarized boundary of the transformed reuse unit
     */
    Collection<MDFObject> getSummarizedBoundary();

    /**
     * If there is no hierarchy error.
     *
     * @return true if there is no issue with the structure of the artifacts
     */
    boolean isOk();

    /**
     * All hierarchy errors.
     *
     * @return a list of hierarchy errors
     */
    Collection<MDFReuseUnitHierarchyError> getHierarchyErrors();

    /**
     * Retrieves the relevant artifact and the reuse unit associated with the specified artifact. If the artifact is a
     * reuse unit, it is returned. It is retrieved via the transformation and its hierarchy element.
     *
     * @param artifact the artifact whose highest relative artifact is to be fetched
     * @return a pair consisting of the relevant overall artifact and the corresponding asset. If the asset is
     *         undefined, an artifact without a reuse unit is selected
     */
    Pair<MDFObject, MDFReuseUnit> getRelevantArtifactAndReuseUnit(MDFObject artifact);

    /**
     * Retrieves the relevant artifact associated with the specified artifact. If the artifact itself is a reuse unit or
     * maps to one, it is returned (the transformed reuse unit itself). It is retrieved via the transformation and its
     * hierarchy element.
     *
     * @param artifact the entity whose counterpart is to be obtained
     * @return the relevant artifact
     */
    MDFObject getRelevantArtifact(MDFObject artifact);

    /**
     * Retrieves the relevant reuse unit for an artifact. If the given artifact is a core/boundary element, the
     * according reuse unit is returned. For content elements, the reuse unit which enframes the envelope is returned.
     * 
     * If there is no artifact in this asset's structure which corresponds to the given input, <tt>null</tt> is
     * returned.
     * 
     * @param artifact the artifact to get the logically corresponding reuse unit structure element for
     * @return the according artifact or <tt>null</tt>
     */
    MDFReuseUnit getRelevantReuseUnit(MDFObject artifact);

}
