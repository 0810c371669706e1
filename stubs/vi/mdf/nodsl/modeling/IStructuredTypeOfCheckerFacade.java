package vi.mdf.nodsl.modeling;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's service that gives the structured type of an artifact (implemented by
 * the bundle's StructuredTypeOfCheckerFacade).
 */
public interface IStructuredTypeOfCheckerFacade {

  /** The type of the artifact, or its last base type if asked for; null if it has none. */
  MDFObject getType(MDFObject artifact, boolean considerBaseType);

  /** The types whose structure is not completely defined. */
  Collection<Class<? extends MDFObject>> getTypesWithoutCompletelyDefinedStructure();
}
