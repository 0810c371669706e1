/*
 * Rewires a type-of relation when its target type sits in a different sub-model context than the
 * instance using it, by cloning the type's whole container root into an additional-artifacts
 * container and pointing the instance at the clone. localizeTypeIfNecessary first checks
 * getTypeIfAlreadyLocalized, so each type is cloned at most once per container, and otherwise
 * calls localizeType. localizeType takes the container from getOrCreateParentForLocalizedType and
 * then feeds the clone's own type references back into localizeTypeIfNecessary. The container is
 * cached in _typeContainer and is also stored in the revert environment, which it shares with the
 * caller.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider;
import aquintos.mdf.mmregistry.ISubModelContextKnowledge;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.util.MDFRelationUtil;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.MDFDeltaModelReplaceUtility;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

public class TypeLocalizer {
    MDFDeltaModelBinaryTransformation.RevertEnvironment _revertEnvironment;
    /**
     * Parent of all localized clones; null until it is found in the constructor or created on the
     * first localization.
     */
    MDFObject _typeContainer;

    public TypeLocalizer(MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment) {
        this._revertEnvironment = revertEnvironment;
        // The container is looked up by version-less UUID in the base object's outermost package,
        // so the instance found there is the one this localizer adds clones to.
        if (_revertEnvironment.getAdditionalArtifactsContainer()!=null)
            _typeContainer = MDFObjectUtil.getObjectByVersionLessUUID(_revertEnvironment.getBaseObjectToRevert().mdfGetOutermostPackage(), _revertEnvironment.getAdditionalArtifactsContainer().getContainer().getUUID());
    }

    public void localizeTypeIfNecessary(TypeLocalizationCandidate localizationCandidate) {
        MDFObject type = localizationCandidate.getType();
        MDFObject instance = localizationCandidate.getInstance();
        MDFOutermostPackage outermostPackage = type.mdfGetOutermostPackage();
        ISubModelContextKnowledge subModelContextKnowledge = outermostPackage
                .getMDFMetamodelMetadata().getSubModelContextKnowledge();


        // Singletons, their children and types in the common model area are shared across
        // contexts, so they are never copied.
        if (MDFReuseUnitUtility.isSingletonOrChildOfSingleton(type)
                || subModelContextKnowledge.isInCommonModelArea(type) ) {
            return;
        }
        MDFObject submodelRootOfInstance = subModelContextKnowledge.getSubModelContextRoot(instance);
        MDFObject submodelRootOfType = subModelContextKnowledge.getSubModelContextRoot(type);
        // type located in wrong submodel context
        if (submodelRootOfInstance != null && submodelRootOfInstance != submodelRootOfType) {
            MDFObject typeToUse = getTypeIfAlreadyLocalized(type);
            if (typeToUse == null)
                typeToUse = localizeType(type, outermostPackage);
            // The old link is removed before the new one is made, both under the candidate's
            // relation name, so the instance does not keep a reference to the original type.
            MDFRelationUtil.deleteRelation(instance,localizationCandidate.getRelationInfo().getName(), type);
            outermostPackage.getBridge().makeNonCompositeRelation(instance, typeToUse, localizationCandidate.getRelationInfo().getName());
        }
    }

    /**
     * Clones the root of the type's container with a reuse environment, then picks the first
     * element of the clone's subtree that is a reuse of the type; returns null when none matches.
     */
    private MDFObject localizeType(MDFObject type, MDFOutermostPackage outermostPackage) {
        // localize underlying container (all artifacts in container)
        MDFObject localizedContainerRoot = ((MDFObject) type.mdfGetMDFContainer().mdfGetRoot()).mdfClone(CloneEnvironment.reuse(outermostPackage)).getClone();
        //find localized type
        MDFObject localizedType = (MDFObject) localizedContainerRoot.subtree()
                .filter(o -> o.isReuseOf(type))
                .findFirst().orElse(null);

        // Must run before the next line, because it may create the container and record it in the
        // revert environment that the next line reads.
        MDFObject parentForLocalizedRoot = getOrCreateParentForLocalizedType(outermostPackage);
        parentForLocalizedRoot.refAddToReference(_revertEnvironment.getAdditionalArtifactsContainer().getContainerToChildrenRelationName(), localizedContainerRoot);
        if (localizedType != null) {
            //transitively localize types of localized type
            for (MDFReference typeReference : localizedType.mdfReferences(MDFReferenceIteratorKind.TYPE_OF, false)) {
                for (MDFObject target : typeReference) {
                    localizeTypeIfNecessary(new TypeLocalizationCandidate(target, typeReference.getSource(), typeReference.getRelationInfo()));
                }
            }
            return localizedType;
        }

        return localizedType;
    }

    /**
     * Returns the cached container, or has the metamodel's provider create one under the model
     * root with a generated name; the result goes into both the field and the revert environment.
     */
    private MDFObject getOrCreateParentForLocalizedType(MDFOutermostPackage outermostPackage) {
        if (_typeContainer != null)
            return _typeContainer;
        IDeltaModelReplaceTransformationTypeOfContainerProvider containerProvider = outermostPackage
                .getMDFMetamodelMetadata().getReplaceTypeOfContainerProvider();

        IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer additionalArtifactsContainer = containerProvider
                .createContainerForAdditionalArtifacts(MDFDeltaModelReplaceUtility.getRoot(outermostPackage), _revertEnvironment.getBaseObjectToRevert(), MDFDeltaModelReplaceUtility.generateNameForAdditionalArtifactsContainer());
        _revertEnvironment.setAdditionalArtifactsContainer(additionalArtifactsContainer);
        _typeContainer = additionalArtifactsContainer.getContainer();
        return additionalArtifactsContainer.getContainer();
    }

    private MDFObject getTypeIfAlreadyLocalized(MDFObject type) {
        MDFObject containerRoot = type.mdfGetMDFContainer().mdfGetRoot();
        if (_typeContainer == null)
            return null;
        // If the type is a root whose direct composite is the container, it is itself a clone made
        // earlier, so it is used as it is.
        if (containerRoot.equals(type) && containerRoot.refImmediateComposite().equals(_typeContainer))
            return containerRoot; // = Type is root of created TypeContainer
        // Otherwise the container is searched for an element that reuses the type.
        return (MDFObject) _typeContainer.subtree()
                .filter(c -> c.isReuseOf(type))
                .findFirst().orElse(null);
    }
}
