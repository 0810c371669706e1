package aquintos.mdf;

import java.util.Map;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's view of a clone operation's results.
 */
public interface ICloneEnvironment {

  /** The clone of the object the clone operation started at. */
  MDFObject getClone();

  /** The cloned managed files, original to clone. */
  Map<MDFFile, MDFFile> getOriginalFileToClone();
}
