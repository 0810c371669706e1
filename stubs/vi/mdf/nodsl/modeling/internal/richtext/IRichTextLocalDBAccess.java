package vi.mdf.nodsl.modeling.internal.richtext;

import java.util.Set;

/**
 * Stand-in for the host's access to the local rich text database (an HSQLDB file database named
 * richtextDB in the rich text folder).
 */
public interface IRichTextLocalDBAccess {

  /** The names of the files that make up the local rich text database. */
  Set<String> RICHTEXT_DB_FILE_NAMES = Set.of("richtextDB.properties", "richtextDB.script",
      "richtextDB.data", "richtextDB.lobs");
}
