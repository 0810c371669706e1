package vi.mdf.nodsl.modeling.internal.serialization;

import java.io.IOException;
import java.io.ObjectInputStream;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's service that reads a serialized model cache into a new outermost
 * package.
 */
public interface IMDFSerializedCacheReader {

  MDFOutermostPackage readFromSerializedCache(ObjectInputStream inputStream)
      throws IOException, ClassNotFoundException;
}
