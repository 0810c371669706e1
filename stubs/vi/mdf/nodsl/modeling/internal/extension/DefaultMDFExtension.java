package vi.mdf.nodsl.modeling.internal.extension;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's plain model extension: an ID and a copy of its attributes.
 */
public class DefaultMDFExtension implements IMDFExtension {

  private final String _id;
  private final Map<String, String> _attributes;

  public DefaultMDFExtension(String id, Map<String, String> attributes) {
    _id = id;
    _attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
  }

  @Override
  public String getId() {
    return _id;
  }

  @Override
  public Map<String, String> getAttributes() {
    return _attributes;
  }
}
