package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

/**
 * Helper to find instances of a certain artifact in a reuse unit.
 */
public class TypeOfChainCalculator
{

   /**
    * Calculates the instances of {@code type} in the {@code reuseUnit}.
    *
    * @param type the type for which instances are to be calculated
    * @param reuseUnit the reuse unit containing instances and types
    * @return all instances of {@code type} in the {@code reuseUnit}, grouped by the causing relation
    */
   public static MultiValueSetMap<MDFRelationInfo, MDFObject> findInstancesOfTypeInReuseUnit(MDFObject type,
                                                                                             MDFReuseUnit reuseUnit)
   {
      // Returns an empty map when no artifact of the reuse unit refers to the type. One artifact
      // can appear under several relations.
      MultiValueSetMap<MDFRelationInfo, MDFObject> instances = new MultiValueSetMap<>();

      // Candidates include the whole subtrees of the core and boundary artifacts, not just their
      // roots.
      final Set<MDFObject> allCoreBoundaryArtifacts = MDFReuseUnitUtility.fetchCompleteCoreAndBoundaryIncludingSubtrees(reuseUnit);

      for (MDFObject potentialInstance : allCoreBoundaryArtifacts)
      {
         collectIfInstanceOf(potentialInstance, type, instances);
      }

      return instances;
   }

   private static void collectIfInstanceOf(MDFObject potentialInstance, MDFObject type,
                                           MultiValueSetMap<MDFRelationInfo, MDFObject> causingInstances)
   {
      final Iterable<MDFReference> allTypeReferences = potentialInstance.mdfReferences(MDFReferenceIteratorKind.TYPE_OF, false);

      for (MDFReference typeReference : allTypeReferences)
      {
         Collection<MDFObject> types = typeReference.asCollection();
         // A direct hit is recorded under the relation of the reference that caused it, which is
         // how the result ends up grouped by relation.
         if (types.contains(type))
         {
            causingInstances.put(typeReference.getRelationInfo(), potentialInstance);
         }
         else
         {
            for (MDFObject potentialIndirectType : typeReference)
            {
               if (isInstanceOf(potentialIndirectType, type, new HashSet<>()))
               {
                  causingInstances.put(typeReference.getRelationInfo(), potentialInstance);
               }
            }
         }
      }
   }

   private static boolean isInstanceOf(MDFObject potentialInstance, MDFObject type, Set<MDFObject> visited)
   {
      if (!visited.add(potentialInstance))
      {
         return false;
      }
      for (MDFReference typeReference : potentialInstance.mdfReferences(MDFReferenceIteratorKind.TYPE_OF, false))
      {
         for (MDFObject potentialIndirectType : typeReference)
         {
            if (potentialIndirectType.equals(type) || isInstanceOf(potentialIndirectType, type, visited))
            {
               return true;
            }
         }
      }
      return false;
   }
}
