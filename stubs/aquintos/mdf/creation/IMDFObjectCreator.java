package aquintos.mdf.creation;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's creator of model objects in an outermost package.
 */
public interface IMDFObjectCreator {

  /** Creates an object of the type, with all attributes initialised. */
  <T extends MDFObject> T createMDFObject(Class<T> type);

  /** Creates an object of the type, initialising all attributes but the excluded ones. */
  <T extends MDFObject> T createMDFObject(Class<T> type, Set<String> attributesToExclude);

  /** Creates a bare object of the type, without values or relations. */
  <T extends MDFObject> T createMDFObjectBasic(Class<T> type);
}
