/*
 * Immutable record pairing a model object with the reuse units it belongs to and a flag telling
 * whether it is a core (true) or boundary (false) artifact. The constructor is private, so the
 * flag is only set by the static factories: coreArtifact sets it true, boundaryArtifact sets it
 * false, and fromExisting copies it.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Collections;
import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

public class ReuseUnitArtifactWrapper
{
   private final boolean _isCoreArtifact;

   private final MDFObject _artifact;

   private final List<MDFReuseUnit> _reuseUnits;

   /**
    * The list reference is stored as passed, so later changes made by the caller show through
    * getCReuseUnits.
    */
   private ReuseUnitArtifactWrapper(final MDFObject artifact, final List<MDFReuseUnit> reuseUnits, final boolean isCoreArtifact)
   {
      _artifact = artifact;
      _reuseUnits = reuseUnits;
      _isCoreArtifact = isCoreArtifact;
   }

   public boolean isCoreArtifact()
   {
      return _isCoreArtifact;
   }

   public MDFObject getArtifact()
   {
      return _artifact;
   }

   public List<MDFReuseUnit> getCReuseUnits()
   {
      return _reuseUnits;
   }

   public static ReuseUnitArtifactWrapper coreArtifact(final MDFObject coreArtifact, final List<MDFReuseUnit> reuseUnits)
   {
      return new ReuseUnitArtifactWrapper(coreArtifact, reuseUnits, true);
   }

   public static ReuseUnitArtifactWrapper coreArtifact(final MDFObject coreArtifact, final MDFReuseUnit reuseUnit)
   {
      // singletonList gives an unmodifiable one-element list; a null reuseUnit yields a list
      // holding null.
      return new ReuseUnitArtifactWrapper(coreArtifact, Collections.singletonList(reuseUnit), true);
   }

   public static ReuseUnitArtifactWrapper boundaryArtifact(final MDFObject boundaryArtifact, final List<MDFReuseUnit> reuseUnits)
   {
      return new ReuseUnitArtifactWrapper(boundaryArtifact, reuseUnits, false);
   }

   /**
    * Keeps the artifact and its core/boundary flag and replaces only the reuse units, so a
    * boundary wrapper stays a boundary wrapper.
    */
   public static ReuseUnitArtifactWrapper fromExisting(final ReuseUnitArtifactWrapper wrapper, final List<MDFReuseUnit> reuseUnits)
   {
      return new ReuseUnitArtifactWrapper(wrapper.getArtifact(), reuseUnits, wrapper.isCoreArtifact());
   }

   public static ReuseUnitArtifactWrapper fromExisting(final ReuseUnitArtifactWrapper wrapper, final MDFReuseUnit reuseUnit)
   {
      return new ReuseUnitArtifactWrapper(wrapper.getArtifact(), Collections.singletonList(reuseUnit), wrapper.isCoreArtifact());
   }

}
