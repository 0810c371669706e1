package vi.mdf.nodsl.modeling.util.scope;

import java.util.Collection;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Classes implementing this interface gather information about what should be navigated to.
 */
public interface IScopeLoadResult
{
   /**
    * Adds an MDFObject in such a way, that Relations starting from the added context containing navigation types that
    * start with <code>contains</code> are considered for navigation.
    * 
    * @param toAdd
    *             The MDFObject to add.
    */
   void add(MDFObject toAdd);

   /**
    * Adds an MDFObject in such a way, that Relations starting from the already added non composite navigable instance is
    * navigated.
    * 
    * @param toAdd
    *             The MDFObject to add.
    */
   void addAsNavigable(MDFObject toAdd);

   /**
    * Checks whether the passed MDFObject is a navigation starting point.
    * 
    * @param toCheck
    *             The MDFObject to check.
    * @return <code>true</code> if the MDFObject was added before.
    */
   boolean contains(MDFObject toCheck);

   /**
    * Returns all navigation contexts handled in breadth first order.
    * 
    * @return All navigation contexts handled in breadth first order.
    */
   Collection<MDFObject> getArtifacts();

   /**
    * Adds an MDFObject in such a way, that Relations starting from the added context containing navigation types that
    * start with <code>contains</code> are not considered for navigation.
    * 
    * @param toAdd
    *             The MDFObject to add.
    */
   void addAsSkipped(MDFObject toAdd);

   /**
    * Gets all scope root additions retroactively added when loading additional scope roots.
    * 
    * @return All scope root additions.
    */
   Set<MDFObject> getAdditionalScopeRoots();

   /**
    * Adds an additional MDFObject as root.
    * 
    * @param additionalScopeRoot
    *             The MDFObject to add.
    */
   void addAdditionalScopeRoot(MDFObject additionalScopeRoot);

   /**
    * If the passed MDFObject is added as a scope root, the scope root is removed.
    * 
    * @param scopeRoot
    *             The MDFObject to remove.
    */
   void removeAdditionalScopeRoot(MDFObject scopeRoot);
}
