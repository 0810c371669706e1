/*
 * Converts ReuseUnitInconsistentInformation to and from pretty-printed JSON with Gson, using
 * custom adapters for three error types and for reuse-unit lists. Model objects are written as
 * UUID strings. On reading, the UUIDs are resolved again through the outermost package given to
 * getForDeserialization. Each error is wrapped as an object with a "class" name and an "instance"
 * object holding its fields. The serialization instance has no package, so only toJson is
 * meaningful on it. Both public conversion methods log any runtime failure and return null.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.log.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitHierarchyError;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitArtifactWrapper;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitConsistencyError;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitInconsistentInformation;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitWithToIntegrateArtifactsError;

public class ReuseUnitInconsistencyInformationJsonProcessor
{

    /**
     * Writes the reuse unit UUID unconditionally, and artifact and error-object UUIDs only when
     * they are non-null, so an absent key reads back as null.
     */
    private static class ReuseUnitConsistencyErrorSerializer
            implements JsonSerializer<ReuseUnitConsistencyError>, JsonDeserializer<ReuseUnitConsistencyError>
    {

        private static final String ERROR_OBJECT = "errorObject";
        private static final String ARTIFACT = "artifact";
        private static final String REUSE_UNIT = "reuseUnit";

        /**
         * Null in the serialization instance; only the read path dereferences it.
         */
        private MDFOutermostPackage _outermost;

        public ReuseUnitConsistencyErrorSerializer(MDFOutermostPackage outermost)
        {
            _outermost = outermost;
        }

        @Override
        public JsonElement serialize(ReuseUnitConsistencyError error, Type typeOfError, JsonSerializationContext context)
        {
            JsonObject objWithClass = new JsonObject();

            // write actual class (may be subclass)
            objWithClass.addProperty(CLASS, error.getClass().getName());

            JsonObject obj = new JsonObject();
            objWithClass.add(INSTANCE, obj);

            // serialize reuse unit
            obj.add(REUSE_UNIT, context.serialize(error.getReuseUnit().getUUID()));

            // serialize artifacts
            if (error.getArtifact() != null)
            {
                obj.add(ARTIFACT, context.serialize(error.getArtifact().getUUID()));
            }

            if (error.getErrorObject() != null)
            {
                obj.add(ERROR_OBJECT, context.serialize(error.getErrorObject().getUUID()));
            }

            return objWithClass;
        }

        @Override
        public ReuseUnitConsistencyError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            JsonObject objectWithClass = json.getAsJsonObject();
            // Only the nested "instance" object is read; a JSON value without it fails here.
            JsonObject object = objectWithClass.get(INSTANCE).getAsJsonObject();

            MDFObject reuseUnit = getMDFObjectFromJson(object, REUSE_UNIT);
            MDFObject artifact = getMDFObjectFromJson(object, ARTIFACT);
            MDFObject errorObject = getMDFObjectFromJson(object, ERROR_OBJECT);

            // If the resolved object is not an MDFReuseUnit, null included, the error is read as
            // null instead of an object.
            if (reuseUnit instanceof MDFReuseUnit)
            {
                return new ReuseUnitConsistencyError((MDFReuseUnit) reuseUnit, artifact, errorObject);
            }
            return null;
        }

        private MDFObject getMDFObjectFromJson(JsonObject object, String name)
        {
            // A missing key yields null without a lookup.
            JsonElement jsonElement = object.get(name);
            if (jsonElement != null)
            {
                return _outermost.getElementByUUID(jsonElement.getAsString());
            }
            return null;
        }
    }

    /**
     * Stores each side of a hierarchy error as an artifact UUID, a list of reuse-unit UUIDs and a
     * core flag, plus the two relation flags of the error itself.
     */
    private static class ReuseUnitHierarchyErrorSerializer
            implements JsonSerializer<MDFReuseUnitHierarchyError>, JsonDeserializer<MDFReuseUnitHierarchyError>
    {

        private static final String IS_PARENT_IN_CORE = "isParentInCore";
        private static final String IS_CHILD_IN_CORE = "isChildInCore";
        private static final String IS_CHILD_IN_PARENT_RU_AND_PARENT_IN_CHILD_RU = "isChildInParentRUAndParentInChildRU";
        private static final String IS_WITHIN_SAME_REUSEUNIT = "isWithinSameReuseUnit";
        private static final String PARENT_REUSE_UNITS = "parentReuseUnits";
        private static final String CHILD_REUSE_UNITS = "childReuseUnits";
        private static final String PARENT_ARTIFACT = "parentArtifact";
        private static final String CHILD_ARTIFACT = "childArtifact";

        private MDFOutermostPackage _outermost;

        public ReuseUnitHierarchyErrorSerializer(MDFOutermostPackage outermost)
        {
            _outermost = outermost;
        }

        @Override
        public JsonElement serialize(MDFReuseUnitHierarchyError error, Type typeOfError, JsonSerializationContext context)
        {
            JsonObject objWithClass = new JsonObject();

            // write actual class (may be subclass)
            objWithClass.addProperty(CLASS, error.getClass().getName());

            JsonObject obj = new JsonObject();
            objWithClass.add(INSTANCE, obj);

            obj.addProperty(IS_CHILD_IN_PARENT_RU_AND_PARENT_IN_CHILD_RU, error.isChildInParentRUAndParentInChildRU());
            obj.addProperty(IS_WITHIN_SAME_REUSEUNIT, error.isWithinSameReuseUnit());

            // serialize artifacts
            obj.add(CHILD_ARTIFACT, context.serialize(error.getChildReuseUnitWrapper().getArtifact().getUUID()));
            obj.add(PARENT_ARTIFACT, context.serialize(error.getParentReuseUnitWrapper().getArtifact().getUUID()));

            // serialize reuse units
            List<String> childReuseUnits = error.getChildReuseUnitWrapper().getCReuseUnits().stream().map(r -> r.getUUID()).collect(Collectors.toList());
            List<String> parentReuseUnits = error.getParentReuseUnitWrapper().getCReuseUnits().stream().map(r -> r.getUUID()).collect(Collectors.toList());

            obj.add(CHILD_REUSE_UNITS, context.serialize(childReuseUnits));
            obj.add(PARENT_REUSE_UNITS, context.serialize(parentReuseUnits));

            // serialize inCore info
            obj.addProperty(IS_CHILD_IN_CORE, error.getChildReuseUnitWrapper().isCoreArtifact());
            obj.addProperty(IS_PARENT_IN_CORE, error.getParentReuseUnitWrapper().isCoreArtifact());

            return objWithClass;
        }

        @Override
        public MDFReuseUnitHierarchyError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            JsonObject objectWithClass = json.getAsJsonObject();
            JsonObject object = objectWithClass.get(INSTANCE).getAsJsonObject();

            MDFObject childArtifact = getArtifactFromJson(object, CHILD_ARTIFACT);
            MDFObject parentArtifact = getArtifactFromJson(object, PARENT_ARTIFACT);

            List<MDFReuseUnit> childReuseUnits = getReuseUnitsFromJson(object, CHILD_REUSE_UNITS);
            List<MDFReuseUnit> parentReuseUnits = getReuseUnitsFromJson(object, PARENT_REUSE_UNITS);

            // Each flag key must be present: a missing key makes get return null and the call
            // throws, which the public read method turns into a null result.
            boolean isChildInCore = object.get(IS_CHILD_IN_CORE).getAsBoolean();
            boolean isParentInCore = object.get(IS_PARENT_IN_CORE).getAsBoolean();

            // The core flag decides whether the wrapper is rebuilt as a core or a boundary
            // artifact.
            ReuseUnitArtifactWrapper childWrapper = getWrapperFromJson(childArtifact, childReuseUnits, isChildInCore);
            ReuseUnitArtifactWrapper parentWrapper = getWrapperFromJson(parentArtifact, parentReuseUnits, isParentInCore);

            boolean isChildInParentRUAndParentInChildRU = object.get(IS_CHILD_IN_PARENT_RU_AND_PARENT_IN_CHILD_RU).getAsBoolean();
            boolean isWithinSameReuseUnit = object.get(IS_WITHIN_SAME_REUSEUNIT).getAsBoolean();

            return new MDFReuseUnitHierarchyError(childWrapper, parentWrapper, isChildInParentRUAndParentInChildRU, isWithinSameReuseUnit);
        }

        private MDFObject getArtifactFromJson(JsonObject object, String name)
        {
            JsonElement jsonElement = object.get(name);
            if (jsonElement != null)
            {
                return _outermost.getElementByUUID(jsonElement.getAsString());
            }
            return null;
        }

        private ReuseUnitArtifactWrapper getWrapperFromJson(MDFObject artifact, List<MDFReuseUnit> reuseUnits, boolean isInCore)
        {
            if (isInCore)
            {
                return ReuseUnitArtifactWrapper.coreArtifact(artifact, reuseUnits);
            }
            return ReuseUnitArtifactWrapper.boundaryArtifact(artifact, reuseUnits);
        }

        /**
         * A missing array gives an empty list; UUIDs in the array that do not resolve to reuse
         * units are dropped by the shared helper.
         */
        private List<MDFReuseUnit> getReuseUnitsFromJson(JsonObject object, String name)
        {
            JsonArray array = object.getAsJsonArray(name);
            if (array != null)
            {
                return ReuseUnitListSerializer.getReuseUnits(_outermost, array);
            }
            return new ArrayList<>();
        }
    }

    /**
     * Writes the reuse unit UUID and the UUIDs of the artifacts to integrate as one string array.
     */
    private static class ReuseUnitWithToIntegrateArtifactsErrorSerializer
            implements JsonSerializer<ReuseUnitWithToIntegrateArtifactsError>, JsonDeserializer<ReuseUnitWithToIntegrateArtifactsError>
    {

        private static final String REUSE_UNIT = "reuseUnit";
        private static final String ARTIFACTS_TO_INTEGRATE = "artifactsToIntegrate";

        private MDFOutermostPackage _outermost;

        public ReuseUnitWithToIntegrateArtifactsErrorSerializer(MDFOutermostPackage outermost)
        {
            _outermost = outermost;
        }

        @Override
        public JsonElement serialize(ReuseUnitWithToIntegrateArtifactsError error, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject objWithClass = new JsonObject();

            // write actual class (may be subclass)
            objWithClass.addProperty(CLASS, error.getClass().getName());

            JsonObject obj = new JsonObject();
            objWithClass.add(INSTANCE, obj);

            // serialize reuse unit
            obj.add(REUSE_UNIT, context.serialize(error.getReuseUnit().getUUID()));

            // serialize artifacts
            List<String> artifactsToIntegrate = error.getArtifactsToIntegrate().stream().map(r -> r.getUUID()).collect(Collectors.toList());
            obj.add(ARTIFACTS_TO_INTEGRATE, context.serialize(artifactsToIntegrate));

            return objWithClass;
        }

        @Override
        public ReuseUnitWithToIntegrateArtifactsError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException
        {
            JsonObject objectWithClass = json.getAsJsonObject();
            JsonObject object = objectWithClass.get(INSTANCE).getAsJsonObject();

            MDFObject reuseUnit = getArtifactFromJson(object, REUSE_UNIT);
            Collection<MDFObject> artifactsToIntegrate = getArtifactsFromJson(object, ARTIFACTS_TO_INTEGRATE);

            // There is no type check before the cast: a resolved object that is not a reuse unit
            // makes the read throw, while null passes through.
            return new ReuseUnitWithToIntegrateArtifactsError((MDFReuseUnit) reuseUnit, artifactsToIntegrate);
        }

        private MDFObject getArtifactFromJson(JsonObject object, String name)
        {
            JsonElement jsonElement = object.get(name);
            if (jsonElement != null)
            {
                return _outermost.getElementByUUID(jsonElement.getAsString());
            }
            return null;
        }

        /**
         * Each lookup result is added as returned, without filtering, so the list has one entry
         * per array element; a missing array gives an empty list.
         */
        private Collection<MDFObject> getArtifactsFromJson(JsonObject object, String name)
        {
            JsonArray array = object.getAsJsonArray(name);
            List<MDFObject> artifacts = new ArrayList<>();
            if (array != null)
            {
                for (JsonElement jsonElement : array)
                {
                    artifacts.add(_outermost.getElementByUUID(jsonElement.getAsString()));
                }
                return artifacts;
            }
            return artifacts;
        }
    }

    /**
     * Writes a list of reuse units, such as those without trace, as their UUIDs. On read, UUIDs
     * that do not resolve to a reuse unit are dropped.
     */
    private static class ReuseUnitListSerializer implements JsonSerializer<List<MDFReuseUnit>>, JsonDeserializer<List<MDFReuseUnit>>
    {

        private MDFOutermostPackage _outermost;

        public ReuseUnitListSerializer(MDFOutermostPackage outermost)
        {
            _outermost = outermost;
        }

        @Override
        public JsonElement serialize(List<MDFReuseUnit> reuseUnits, Type typeOfSrc, JsonSerializationContext context)
        {
            // Serializes only the UUIDs; reading them back needs the same model so they can be
            // resolved.
            return context.serialize(reuseUnits.stream().map(r -> r.getUUID()).collect(Collectors.toList()));
        }

        @Override
        public List<MDFReuseUnit> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            // Shares the static helper with the hierarchy deserializer, so both drop unresolved
            // UUIDs the same way.
            return getReuseUnits(_outermost, json.getAsJsonArray());
        }

        /**
         * The reuse units of the UUIDs in the array; UUIDs that do not resolve to a reuse unit are
         * dropped.
         */
        static List<MDFReuseUnit> getReuseUnits(MDFOutermostPackage outermost, JsonArray array)
        {
            List<MDFReuseUnit> reuseUnits = new ArrayList<>();
            for (JsonElement jsonElement : array)
            {
                MDFObject reuseUnit = outermost.getElementByUUID(jsonElement.getAsString());
                if (reuseUnit instanceof MDFReuseUnit)
                {
                    reuseUnits.add((MDFReuseUnit) reuseUnit);
                }
            }
            return reuseUnits;
        }
    }

    /**
     * Keys shared by the three error adapters for the outer wrapper object and its nested field
     * object.
     */
    private static final String CLASS = "class";
    private static final String INSTANCE = "instance";

    private Gson _gson;

    /**
     * Every instance registers its adapters on its own builder before creating its Gson.
     */
    private ReuseUnitInconsistencyInformationJsonProcessor(MDFOutermostPackage outermost)
    {
        // The TypeToken captures the parameterized type, so the list adapter applies to values of
        // exactly List<MDFReuseUnit>. The error adapters are registered for their exact classes.
        _gson = new GsonBuilder()
                .registerTypeAdapter(ReuseUnitConsistencyError.class, new ReuseUnitConsistencyErrorSerializer(outermost))
                .registerTypeAdapter(MDFReuseUnitHierarchyError.class, new ReuseUnitHierarchyErrorSerializer(outermost))
                .registerTypeAdapter(ReuseUnitWithToIntegrateArtifactsError.class,
                        new ReuseUnitWithToIntegrateArtifactsErrorSerializer(outermost))
                .registerTypeAdapter(new TypeToken<List<MDFReuseUnit>>() {}.getType(), new ReuseUnitListSerializer(outermost))
                .setPrettyPrinting().create();
    }

    /**
     * Passes a null package: writing never touches it, but any read through this instance that
     * resolves a UUID would dereference null.
     */
    public static ReuseUnitInconsistencyInformationJsonProcessor getForSerialization()
    {
        return new ReuseUnitInconsistencyInformationJsonProcessor(null);
    }

    /**
     * UUIDs are resolved only within this package, so errors referring to other models come back
     * partial or null.
     */
    public static ReuseUnitInconsistencyInformationJsonProcessor getForDeserialization(MDFOutermostPackage outermost)
    {
        return new ReuseUnitInconsistencyInformationJsonProcessor(outermost);
    }

    /**
     * Any runtime failure, such as an error without a reuse unit, is logged and turned into null,
     * so callers must handle a null result.
     */
    public String toJson(ReuseUnitInconsistentInformation object)
    {
        try
        {
            return _gson.toJson(object);
        } catch (RuntimeException e)
        {
            Log.logException("Failed to serialize ReuseUnitInconsistentInformation", e);
            return null;
        }
    }

    /**
     * Malformed JSON and any failure inside the adapters both end here as a logged exception and a
     * null result.
     */
    public ReuseUnitInconsistentInformation toReuseUnitInconsistentInformation(String json)
    {
        try
        {
            return _gson.fromJson(json, ReuseUnitInconsistentInformation.class);
        } catch (RuntimeException e)
        {
            Log.logException("Failed to deserialize ReuseInconsistentInformation", e);
            return null;
        }
    }

}
