package vi.mdf.nodsl.modeling.internal.extension;

import java.util.Map;

/**
 * Stand-in for the host's model extension: a named set of attributes stored with the model (an
 * element of the model file's extension section).
 */
public interface IMDFExtension {

  String getId();

  /** The attributes by name. */
  Map<String, String> getAttributes();
}
