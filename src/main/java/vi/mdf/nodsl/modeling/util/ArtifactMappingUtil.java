package vi.mdf.nodsl.modeling.util;

import aquintos.uuid.ComposedUUID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.structuredtypeof.StructuredTypeOfFacade;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

/**
 * Maps objects of one artifact tree to objects of another by matching children level by level on
 * string identities.
 */
public class ArtifactMappingUtil {
    /**
     * One facade instance is shared by all static calls.
     */
    private final static StructuredTypeOfFacade STRUCTURED_TYPE_OF_FACADE = new StructuredTypeOfFacade();

    /**
     * Generates a mapping of all reuse identities (see {@link #extractVersionIDWithLRS(MDFObject)}) from the keyArtifact to the
     * corresponding identities in valueArtifact.
     *
     * <p> Use {@link #fillArtifactMappingReuseOrSameStoType(Map, MDFObject, MDFObject)}
     * if objects were duplicated.
     *
     * @param keyArtifact       the artifact to which the mapping relate.
     * @param valueArtifact     the mapped artifact, from which the values are taken.
     * @return the mapping from key objects to value objects
     */
    public static Map<MDFObject, MDFObject> getArtifactReusesMapping(MDFObject keyArtifact, MDFObject valueArtifact) {
        Map<MDFObject, MDFObject> sourceArtifactByMappedArtifact = new HashMap<>();
        fillArtifactReusesMapping(sourceArtifactByMappedArtifact, keyArtifact, valueArtifact);
        return sourceArtifactByMappedArtifact;
    }

    /**
     * "Equivalent" method to {@link #getArtifactReusesMapping(MDFObject, MDFObject)}, except that :
     * <ul>
     * <li>The Map to collect the values is given instead of being returned.</li>
     * <li>The key need not be an artifact, it can also be a sub-object.</li>
     * </ul>
     *
     * @see #getArtifactReusesMapping(MDFObject, MDFObject)
     *
     * @param valueArtifactByKeyArtifact the map in which the entries are collected.
     * Each entry represents a reuse in the supplied artifacts.
     * @param keyArtifact @see {@link #getArtifactReusesMapping(MDFObject, MDFObject)}
     * @param valueArtifact @see {@link #getArtifactReusesMapping(MDFObject, MDFObject)}
     */
    public static void fillArtifactReusesMapping(Map<MDFObject, MDFObject> valueArtifactByKeyArtifact,
            MDFObject keyArtifact, MDFObject valueArtifact) {
        // Children are identified by their VersionID combined with the local reuse sequence
        List<Function<MDFObject, String>> identityFunctions = Collections
                .singletonList(o -> extractVersionIDWithLRS(o));
        fillArtifactMapping(valueArtifactByKeyArtifact, keyArtifact, valueArtifact, identityFunctions);
    }

    /**
     * Generates a mapping of all reuse identities ({@link #extractVersionIDWithLRS(MDFObject)}) from the keyArtifact to the
     * corresponding identities in valueArtifact.
     *
     * <p> Children without a matching reuse identity are matched by the UUID of their structured type,
     * so this method can also be applied when objects were duplicated.
     *
     * @param keyArtifact       the artifact to which the mapping relate.
     * @param valueArtifact     the mapped artifact, from which the values are taken.
     */
    public static void fillArtifactMappingReuseOrSameStoType(Map<MDFObject, MDFObject> valueArtifactByKeyArtifact,
            MDFObject keyArtifact, MDFObject valueArtifact) {
        // Order matters: the reuse identity is tried first, and the structured-type UUID only when
        // the reuse identity finds nothing.
        List<Function<MDFObject, String>> identityFunctions = Arrays.asList(
                o -> extractVersionIDWithLRS(o),
                o -> calculateTypeIdentifier(o));
        fillArtifactMapping(valueArtifactByKeyArtifact, keyArtifact, valueArtifact, identityFunctions);
    }

    private static void fillArtifactMapping(Map<MDFObject, MDFObject> valueArtifactByKeyArtifact,
            MDFObject keyArtifact, MDFObject valueArtifact, List<Function<MDFObject, String>> identityFunctions) {
        // The root pair is always added, even when no child matches.
        valueArtifactByKeyArtifact.put(keyArtifact, valueArtifact);
        Map<String, MDFObject> sourceChildren = new HashMap<>();

        // collect the mapped artifact ids
        valueArtifact.children().forEach(child -> {
            for(Function<MDFObject, String> idFunction : identityFunctions){
                String identity = idFunction.apply(child);
                if(identity != null){
                    sourceChildren.put(identity, child);
                }
            }
        });

        // generate the mapping
        keyArtifact.children().forEach(child -> {
            MDFObject mappedSourceChild = null;
            for(Function<MDFObject, String> idFunction : identityFunctions){
                // A null identity never matches, because null keys are never stored.
                mappedSourceChild = sourceChildren.get(idFunction.apply(child));
                if(mappedSourceChild != null){
                    valueArtifactByKeyArtifact.put(child, mappedSourceChild);
                    fillArtifactMapping(valueArtifactByKeyArtifact, child, mappedSourceChild, identityFunctions);
                    break;
                }
            }
        });
    }

    /**
     * Returns null for objects without a structured type, so these children are matched only by
     * reuse identity.
     */
    private static String calculateTypeIdentifier(MDFObject object){
        MDFObject type = STRUCTURED_TYPE_OF_FACADE.getType(object);
        if(type != null){
            return type.mdfGetUUID();
        }
        return null;
    }

    /**
     * The version ID text is followed directly by the local reuse sequence, with no separator. The
     * result is never null.
     */
    private static String extractVersionIDWithLRS(MDFObject object){
        ComposedUUID composedUUID = ComposedUUIDParserMDF.parseComposedUUID(object);
        return new StringBuilder(String.valueOf(composedUUID.getVersionID())).append(composedUUID.getLocalReuseSequence()).toString();
    }
}
