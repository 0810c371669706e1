package aquintos.mdf.naming;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's naming helper (an OSGi service): labels and name propagation of
 * artifacts.
 */
public interface INamingHelper {

  /** The basic label of the artifact, or null if this helper offers none. */
  String getNLSName(MDFObject artifact);

  /** Formats the label built so far. */
  String format(MDFObject artifact, String label);

  /** Propagates the artifact's name to dependent elements. */
  void propagateName(MDFObject artifact);
}
