package host.model;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.serialization.IMDFSerializedCacheReader;

/**
 * Part of the stand-in host's in-memory repository: the service, registered as an OSGi component,
 * that reads a model cache (as {@link OutermostPackage#writeModel} writes it) into a new outermost
 * package of the metamodel the cache names.
 */
@Component(service = IMDFSerializedCacheReader.class)
public class SerializedCacheReader implements IMDFSerializedCacheReader {

  @Override
  public MDFOutermostPackage readFromSerializedCache(ObjectInputStream inputStream)
      throws IOException, ClassNotFoundException {
    return ModelSerialization.readNew(inputStream);
  }
}
