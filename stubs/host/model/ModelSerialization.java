package host.model;

import aquintos.mdf.AbstractMDFObjectProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/**
 * Part of the stand-in host's in-memory repository: writes the objects of an outermost package
 * (all, or the configured artifacts) to an object stream and reads them into a package. Each
 * object is written with its metaclass name, XMI-ID, UUID, status flags, stored attribute values
 * (serializable ones; localized strings as their locale map) and the XMI-IDs and UUIDs of its
 * targets. Reading creates the objects not yet in the package (keeping XMI-ID and UUID), sets
 * their values, then links each target found in the package; a target that is not there becomes a
 * proxy if the configuration asks for proxies of missing artifacts.
 */
final class ModelSerialization {

  private ModelSerialization() {
  }

  /** One written object. */
  private static final class ObjectRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    String _className;

    String _xmiId;

    String _uuid;

    int _flags;

    final Map<String, Serializable> _values = new LinkedHashMap<>();

    /** Role to the targets, each as {XMI-ID, UUID}. */
    final Map<String, List<String[]>> _links = new LinkedHashMap<>();
  }

  /** A localized string value. */
  private static final class LocalizedRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    final LinkedHashMap<Locale, String> _values = new LinkedHashMap<>();

    Locale _svnLocale;
  }

  static void write(OutermostPackage outermostPackage, ObjectOutputStream out, SerializationConfiguration configuration)
      throws IOException {
    Collection<MDFObject> artifacts = configuration.getArtifactsToSave();
    List<ModelObject> objects = new ArrayList<>();
    if (artifacts == null) {
      objects.addAll(outermostPackage.objects());
    }
    else {
      artifacts.forEach(a -> objects.add(ModelObject.of(a)));
    }
    ArrayList<ObjectRecord> records = new ArrayList<>();
    for (ModelObject object : objects) {
      ObjectRecord record = new ObjectRecord();
      record._className = object.getMetaClass().getName();
      record._xmiId = object.getXMIID();
      record._uuid = object.getUUID();
      record._flags = object.getObjectStatusFlags();
      for (Map.Entry<String, Object> value : object.storedValues().entrySet()) {
        Serializable serializable = toSerializable(value.getValue());
        if (serializable != null || value.getValue() == null) {
          record._values.put(value.getKey(), serializable);
        }
      }
      for (Map.Entry<MetaReference, List<MDFObject>> link : object.links().entrySet()) {
        List<String[]> targets = new ArrayList<>();
        for (MDFObject target : link.getValue()) {
          targets.add(new String[] { target.getXMIID(), target.getUUID() });
        }
        if (!targets.isEmpty()) {
          record._links.put(link.getKey().getName(), targets);
        }
      }
      records.add(record);
    }
    out.writeObject(outermostPackage.getMetaModelName());
    out.writeObject(records);
  }

  private static Serializable toSerializable(Object value) {
    if (value instanceof MDFLocalizedString) {
      MDFLocalizedString localized = (MDFLocalizedString) value;
      LocalizedRecord record = new LocalizedRecord();
      localized.containedLocales().forEach(l -> record._values.put(l, localized.getValue(l)));
      record._svnLocale = value instanceof IMDFLocalizedSVNString ? ((IMDFLocalizedSVNString) value).getSvnLocale() : null;
      return record;
    }
    if (value instanceof Collection) {
      ArrayList<Serializable> list = new ArrayList<>();
      for (Object item : (Collection<?>) value) {
        list.add(toSerializable(item));
      }
      return list;
    }
    return value instanceof Serializable ? (Serializable) value : null;
  }

  private static Object fromSerializable(Serializable value) {
    if (value instanceof LocalizedRecord) {
      LocalizedRecord record = (LocalizedRecord) value;
      MDFLocalizedString localized = MDFLocalizedString.create(record._values);
      return record._svnLocale == null ? localized : localized.withSvnLocale(record._svnLocale);
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  static void read(OutermostPackage outermostPackage, ObjectInputStream in, SerializationConfiguration configuration)
      throws IOException, ClassNotFoundException {
    String metaModelName = (String) in.readObject();
    if (!outermostPackage.getMetaModelName().equals(metaModelName)) {
      throw new IOException("A model of " + metaModelName + " cannot be read into " + outermostPackage);
    }
    readObjects(outermostPackage, in, configuration);
  }

  /** Reads the written model into a new package of its metamodel (which must be registered). */
  static OutermostPackage readNew(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String metaModelName = (String) in.readObject();
    MetaModel metaModel = MetaModel.forIdentifier(new aquintos.mmregistry.MetamodelIdentifier(metaModelName, null));
    if (metaModel == null) {
      throw new IOException("No metamodel " + metaModelName + " is registered");
    }
    OutermostPackage outermostPackage = new OutermostPackage(metaModel, aquintos.uuid.UUIDFactory.createUUID(), false);
    readObjects(outermostPackage, in, new SerializationConfiguration());
    return outermostPackage;
  }

  @SuppressWarnings("unchecked")
  private static void readObjects(OutermostPackage outermostPackage, ObjectInputStream in,
      SerializationConfiguration configuration) throws IOException, ClassNotFoundException {
    List<ObjectRecord> records = (List<ObjectRecord>) in.readObject();
    List<ModelObject> objects = new ArrayList<>();
    for (ObjectRecord record : records) {
      ModelObject object = ModelObject.of(outermostPackage.getElementByXmiId(record._xmiId));
      if (object == null) {
        MetaClass metaClass = outermostPackage.getMetaModel().getClass(record._className);
        object = outermostPackage.newObject(metaClass, record._xmiId, record._uuid);
      }
      object.initFlags(record._flags);
      for (Map.Entry<String, Serializable> value : record._values.entrySet()) {
        MDFFeatureInfo attribute = object.getMetaClass().getFeature(value.getKey());
        if (attribute != null) {
          object.mdfSetValueObject(attribute, fromSerializable(value.getValue()));
        }
      }
      objects.add(object);
    }
    // the ordered (multi-valued) ends first, so that they keep the written order
    for (boolean multiple : new boolean[] { true, false }) {
      for (int i = 0; i < records.size(); i++) {
        ModelObject object = objects.get(i);
        for (Map.Entry<String, List<String[]>> link : records.get(i)._links.entrySet()) {
          MDFFeatureInfo feature = object.getMetaClass().getFeature(link.getKey());
          if (feature instanceof MetaReference && ((MetaReference) feature).isToTargetMultiple() == multiple) {
            readLink(outermostPackage, object, (MetaReference) feature, link.getValue(), configuration);
          }
        }
      }
    }
  }

  private static void readLink(OutermostPackage outermostPackage, ModelObject object, MetaReference reference,
      List<String[]> targets, SerializationConfiguration configuration) {
    for (String[] target : targets) {
      MDFObject targetObject = outermostPackage.getElementByXmiId(target[0]);
      if (targetObject != null) {
        object.link(reference, targetObject, -1);
      }
      else if (configuration.isGenerateProxiesForMissingArtifacts()) {
        AbstractMDFObjectProxy proxy = outermostPackage.getProxy(target[0]);
        if (proxy == null) {
          proxy = outermostPackage.createMDFObjectProxy(target[0], target[1]);
        }
        if (!object.proxies(reference).contains(proxy)) {
          object.proxies(reference).add(proxy);
        }
      }
    }
  }
}
