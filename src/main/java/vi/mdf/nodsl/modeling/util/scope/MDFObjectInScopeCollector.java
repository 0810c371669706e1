package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IScopeChangeVisitor;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Collector for everything that has been detected as part of the scope.
 */
public class MDFObjectInScopeCollector implements IScopeChangeVisitor
{
   /** Collection of XMIIDs that were visited and are to be added to scope*/
   private Set<String> _addedToScope = new HashSet<>();
   private Set<MDFObject> _removedFromScope = new HashSet<>();
   private Set<MDFObject> _remainingScopeRoot = new HashSet<>();

   public MDFObjectInScopeCollector()
   {
      super();
   }

   /**
    * The capacity applies only to the added-XMIID set; the other two sets use the default size.
    */
   public MDFObjectInScopeCollector(int initialCapacity)
   {
      super();
      _addedToScope = new HashSet<>(initialCapacity);
   }

   @Override
   public void addedToScope(Object mdfObject)
   {
      // Arguments that are not MDFObject are ignored. Additions keep only the XMIID, while
      // removals keep the object.
      if (mdfObject instanceof MDFObject)
      {
         _addedToScope.add(((MDFObject) mdfObject).getXMIID());
      }
   }

   @Override
   public void removedFromScope(Object mdfObject)
   {
      if (mdfObject instanceof MDFObject)
      {
         _removedFromScope.add((MDFObject) mdfObject);
      }
   }

   /**
    * @return the XMIIDs collected from {@link #addedToScope(Object)}
    */
   public Set<String> getAddedToScope()
   {
      // Returns the live set, not a copy.
      return _addedToScope;
   }

   /**
    * Gets the removed from scope.
    * 
    * @return the removed from scope
    */
   public Set<MDFObject> getRemovedFromScope()
   {
      // Returns the live set, not a copy.
      return _removedFromScope;
   }

   @Override
   public void addRemainingScopeRoot(MDFObject mdfObject)
   {
      // No type check is needed because the parameter is already an MDFObject.
      _remainingScopeRoot.add(mdfObject);
   }

   public Set<MDFObject> getRemainingScopeRoot()
   {
      return _remainingScopeRoot;
   }

}
