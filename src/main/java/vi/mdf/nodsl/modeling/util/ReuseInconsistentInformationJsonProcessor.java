/*
 * Converts ReuseInconsistentInformation objects to and from pretty-printed JSON with Gson, using
 * two custom adapters. The map adapter writes each map entry as an object with a key and an array
 * of values, and reads each value back using the class name stored inside that value. The record
 * adapter wraps each InconsistentInformation in an object holding its class name and an instance
 * body, and stores model elements by XMI id. When reading, those ids are resolved through the
 * outermost package given to the processor. Failures are logged, and the public methods return
 * null or write nothing instead of throwing.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.log.Log;
import aquintos.utilities.collections.MultiValueSetMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistencyType;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistentInformation;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.UnavailableArtifactProxy;

/**
 * Class responsible to convert ReuseInconsistentInformation Object to Json.
 */
public class ReuseInconsistentInformationJsonProcessor {

    /**
     * Writes a map as an array of entries, so key "A" with two records becomes
     * [{"key":"A","values":[r1,r2]}], with each record written by the record adapter.
     */
    private static class MultiValueSetMapSerializer implements JsonSerializer<MultiValueSetMap<String, InconsistentInformation>>,
            JsonDeserializer<MultiValueSetMap<String, InconsistentInformation>> {

        private static final String VALUES = "values";

        @Override
        public JsonElement serialize(MultiValueSetMap<String, InconsistentInformation> src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonArray entries = new JsonArray();

            src.entrySet().forEach(e -> {
                JsonObject entry = new JsonObject();
                JsonArray values = new JsonArray();
                // Each value goes through the context, so records reach
                // ReuseSyncInformationSerializer, which puts the class name at the top level of
                // each value; deserialize reads it from there.
                e.getValue().forEach(v -> values.add(context.serialize(v)));
                entry.addProperty("key", e.getKey());
                entry.add(VALUES, values);
                entries.add(entry);
            });

            return entries;
        }

        @Override
        public MultiValueSetMap<String, InconsistentInformation> deserialize(JsonElement json, Type typeOfT,
                                                                             JsonDeserializationContext context)
                throws JsonParseException {
            MultiValueSetMap<String, InconsistentInformation> map = new MultiValueSetMap<>();

            // The input must be an array, since getAsJsonArray throws on anything else.
            json.getAsJsonArray().forEach(e -> {
                String key = e.getAsJsonObject().get("key").getAsString();

                e.getAsJsonObject().get(VALUES).getAsJsonArray().forEach(v -> {
                    // A value whose class cannot be found or whose body fails to parse is logged
                    // and skipped, and the remaining values of the key are still read.
                    try {
                        map.put(key,
                                context.deserialize(v, Class.forName(v.getAsJsonObject().get(CLASS).getAsString())));
                    } catch (JsonParseException | ClassNotFoundException e1) {
                        Log.logException("", e1);
                    }
                });
            });

            return map;
        }

    }

    /**
     * Inner class so that reading can resolve XMI ids through _outermost. Output shape: {"class":
     * runtime class name, "instance": {fields}}.
     */
    private class ReuseSyncInformationSerializer
            implements JsonSerializer<InconsistentInformation>,
            JsonDeserializer<InconsistentInformation> {

        private static final String REFERENCES = "references";
        private static final String REFERENCE_VALUE = "referenceValue";
        private static final String NEW_VALUE = "newValue";
        private static final String ROLE_NAME = "roleName";
        private static final String REFERENCE = "reference";
        private static final String REUSE_TO_CHECK = "reuseToCheck";
        private static final String INCONSISTENCY_TYPE = "inconsistencyType";
        /**
         * Null in a processor built for serialization; only the reading methods use it.
         */
        MDFOutermostPackage _outermost;

        public ReuseSyncInformationSerializer(MDFOutermostPackage outermost) {
            _outermost = outermost;
        }

        @Override
        public JsonElement serialize(InconsistentInformation src, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject objWithClass = new JsonObject();
            // This top-level class name is what MultiValueSetMapSerializer.deserialize loads to
            // choose the target type.
            objWithClass.addProperty(CLASS, src.getClass().getName());

            JsonObject obj = new JsonObject();
            objWithClass.add(INSTANCE, obj);

            obj.add(INCONSISTENCY_TYPE, context.serialize(src.getType()));
            obj.addProperty(REUSE_TO_CHECK, getXmiidOrNull(src.getReuseToCheck()));
            obj.add(REFERENCE, context.serialize(src.getReference()));
            obj.addProperty(ROLE_NAME, src.getRoleName());
            // A null value yields an empty Optional, so the property is left out and the setter is
            // not called on reading.
            convertToTypeValueObject(src.getNewValue(), context).ifPresent(j -> obj.add(NEW_VALUE, j));
            convertToTypeValueObject(src.getReferenceValue(), context).ifPresent(j -> obj.add(REFERENCE_VALUE, j));

            // A null list leaves the property out, and null entries are filtered out, so the array
            // holds only ids of real objects.
            if (src.getReferences() != null) {
                JsonArray references = new JsonArray();

                src.getReferences().stream()
                        .filter(Objects::nonNull)
                        .map(RefObject::getXMIID)
                        .forEach(references::add);
                obj.add(REFERENCES, references);
            }

            return objWithClass;
        }

        @Override
        public InconsistentInformation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Expects the wrapped shape written by serialize; without an instance property the
            // next call fails on null.
            JsonObject objectWithClass = json.getAsJsonObject();
            JsonObject object = objectWithClass.get(INSTANCE).getAsJsonObject();
            InconsistentInformation created = new InconsistentInformation();

            // Every field is optional, and an absent property leaves the default of the new
            // object. An unknown enum name makes valueOf throw.
            Optional.ofNullable(object.get(INCONSISTENCY_TYPE))
                    .ifPresent(v -> created.setInconsistencyType(InconsistencyType.valueOf(v.getAsString())));
            Optional.ofNullable(object.get(REUSE_TO_CHECK))
                    .ifPresent(v -> created.setReuseToCheck(_outermost.getElementByXmiId(v.getAsString())));
            // The reference is always read back as UnavailableArtifactProxy by Gson's normal
            // mapping, whatever type was written.
            Optional.ofNullable(object.get(REFERENCE))
                    .ifPresent(v -> created
                            .setReference(context.deserialize(v.getAsJsonObject(), UnavailableArtifactProxy.class)));
            Optional.ofNullable(object.get(ROLE_NAME)).ifPresent(v -> created.setRoleName(v.getAsString()));
            Optional.ofNullable(object.get(NEW_VALUE))
                    .ifPresent(v -> created.setNewValue(convertFromTypeValueObject(v, context)));
            Optional.ofNullable(object.get(REFERENCE_VALUE))
                    .ifPresent(v -> created.setReferenceValue(convertFromTypeValueObject(v, context)));
            // Keeps the whole wrapped JSON, so this string can be passed back to
            // toInconsistentInformation.
            created.setJsonRepresentation(json.toString());
            // Elements are collected in a set, so a repeated id contributes one element, and the
            // setter runs only when the property is present.
            Set<MDFObject> references = new HashSet<>();
            Optional.ofNullable(object.get(REFERENCES)).ifPresent(v -> {
                v.getAsJsonArray().forEach(r -> references.add(_outermost.getElementByXmiId(r.getAsString())));
                created.setReferences(references);
            });

            return created;
        }

        /**
         * Reverses convertToTypeValueObject, choosing by the stored class. An element is looked up
         * by id, with a proxy as fallback. A collection becomes an unmodifiable list read item by
         * item. A RefEnum is found by literal, and anything else goes to Gson. Returns null when
         * instance is missing or loading fails.
         */
        private Object convertFromTypeValueObject(JsonElement jsonElement, JsonDeserializationContext context) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            JsonElement instance = jsonObject.get(INSTANCE);
            if (instance != null) {
                Class<?> clazz = null;
                try {
                    // Uses the class loader of the outermost package, so _outermost must be set.
                    clazz = _outermost.getClass().getClassLoader().loadClass(jsonObject.get(CLASS).getAsString());
                    // Written elements always carry the MDFObject interface name, which this check
                    // accepts.
                    if (MDFObject.class.isAssignableFrom(clazz)) {
                        MDFObject artifact = _outermost.getElementByXmiId(instance.getAsString());
                        if (artifact != null) {
                            return artifact;
                        }

                        // Keeps the id, so an element absent from this package is not lost.
                        return new UnavailableArtifactProxy(instance.getAsString());

                    } else if (Collection.class.isAssignableFrom(clazz)) {
                        // Any collection type, including a set, comes back as a list. For example
                        // [{"class":"...MDFObject","instance":"id1"}] gives a one-item list
                        // holding the element or its proxy. An item that fails adds null.
                        final List<Object> list = new ArrayList<>();
                        instance.getAsJsonArray()
                                .forEach(i -> list.add(convertFromTypeValueObject(i, context)));
                        List<Object> unmodifiableList = Collections.unmodifiableList(list);
                        return unmodifiableList;
                    } else if (RefEnum.class.isAssignableFrom(clazz)) {
                        // An unknown literal gives null.
                        return RefEnum.findValueOf((Class<? extends Enum<?>>) clazz, instance.getAsString()).orElse(null);
                    } else {
                        return context.deserialize(instance, clazz);
                    }
                } catch (ClassNotFoundException e) {
                    Log.logException(
                            "Failed to obtain class for name: " + jsonObject.get(CLASS).getAsString(), e);
                } catch (JsonParseException e) {
                    Log.logException(
                            "Failed to deserialize json to instance of " + clazz + " Json: " + jsonObject.toString(),
                            e);
                }
            }
            // Reached when instance is absent or after a logged failure.
            return null;
        }

        /*
         * Wraps the value together with its class name so it can be restored on deserialization.
         */
        private Optional<JsonObject> convertToTypeValueObject(Object value,
                JsonSerializationContext context) {
            // Null is skipped, so the caller omits the property and null items in collections are
            // dropped.
            if (value == null) {

                return Optional.empty();
            }

            JsonObject newValue = new JsonObject();

            // Elements are stored under the interface name rather than their implementation class.
            newValue.addProperty(CLASS, getClass(value));

            // An element is stored only by its XMI id, not by its content.
            if (value instanceof MDFObject) {
                newValue.addProperty(INSTANCE, getXmiidOrNull((MDFObject) value));
            } else if (value instanceof Collection) {
                // Items are converted recursively in iteration order, and null items are dropped,
                // so [a, null, b] yields two entries.
                JsonArray items = new JsonArray();
                ((Collection<?>) value).stream()
                        .map(v -> convertToTypeValueObject(v, context))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .forEach(items::add);
                newValue.add(INSTANCE, items);
            } else {
                // Values Gson cannot serialize are logged and stored as their toString text, so
                // writing the whole object still completes.
                try {
                    newValue.add(INSTANCE, context.serialize(value));
                } catch (RuntimeException e) {
                    Log.logException(
                            "Failed to serialize instance of " + value.getClass()
                                    + " (Adapter missing?)",
                            e);
                    newValue.addProperty(INSTANCE, value.toString());
                }
            }
            return Optional.of(newValue);
        }

        private String getClass(Object object) {
            if (object instanceof MDFObject) {
                return MDFObject.class.getName();
            }

            return object.getClass().getName();
        }

        /**
         * Lets null elements be written as a null id instead of failing.
         */
        private String getXmiidOrNull(MDFObject artifact) {
            return artifact == null ? null : artifact.getXMIID();
        }

    }

    /**
     * Property names shared by both adapters for the class name and the wrapped body.
     */
    private static final String CLASS = "class";
    private static final String INSTANCE = "instance";
    private static final String KEY = "key";
    /**
     * Built once in the constructor and only used after that.
     */
    private Gson _gson;

    /**
     * Both adapters are registered on a new GsonBuilder for this processor before create().
     */
    private ReuseInconsistentInformationJsonProcessor(MDFOutermostPackage outermost) {
        this._gson = new GsonBuilder().registerTypeAdapter(InconsistentInformation.class, new ReuseSyncInformationSerializer(outermost))
        		.registerTypeAdapter(MultiValueSetMap.class, new MultiValueSetMapSerializer())
                .setPrettyPrinting().create();
    }

    /**
     * Carries no package, so it suits writing only; reading element ids with it fails.
     */
    public static ReuseInconsistentInformationJsonProcessor createProcessorForSerialization() {
        return new ReuseInconsistentInformationJsonProcessor(null);
    }

    public static ReuseInconsistentInformationJsonProcessor createProcessorForDeserialization(MDFOutermostPackage outermost) {
        return new ReuseInconsistentInformationJsonProcessor(outermost);
    }

    /**
     * Returns null on any runtime failure, after logging it.
     */
    public String toJson(ReuseInconsistentInformation object) {
        try {
            return _gson.toJson(object);
        } catch (RuntimeException e) {
            Log.logException("Failed to serialize ReuseInconsistentInformation", e);
            return null;
        }
    }

    /**
     * Creates the file or truncates an existing one. Only I/O errors are caught and logged; other
     * runtime exceptions from the adapters propagate.
     */
    public void toJsonFile(ReuseInconsistentInformation object, Path file) {

        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            _gson.toJson(object, writer);
        } catch (JsonIOException | IOException e) {
            Log.logException("Failed to write ReuseInconsistentInformation to file", e);
        }
    }

    /**
     * Needs a processor from createProcessorForDeserialization so that element ids resolve;
     * returns null on failure.
     */
    public ReuseInconsistentInformation toReuseInconsistentInformation(String json) {

        try {
            return _gson.fromJson(json, ReuseInconsistentInformation.class);
        } catch (RuntimeException e) {
            Log.logException("Failed to deserialize ReuseInconsistentInformation", e);
            return null;
        }

    }

    /**
     * Reads a single record in the wrapped shape, such as the string saved by
     * setJsonRepresentation; returns null on failure.
     */
    public InconsistentInformation toInconsistentInformation(String json) {

        try {
            return _gson.fromJson(json, InconsistentInformation.class);
        } catch (RuntimeException e) {
            Log.logException("Failed to deserialize ReuseInconsistentInformation", e);
            return null;
        }

    }

}
