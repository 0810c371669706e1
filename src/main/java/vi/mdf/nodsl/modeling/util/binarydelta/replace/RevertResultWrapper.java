/*
 * Holds the outcome of reverting a replace operation so that later steps can read it from one
 * object. The constructor fills six of the fields. The changed-relation overview, the
 * added/removed artifacts and the two ID maps are filled later through setters and stay null until
 * then. Every getter returns the stored reference as it is, so callers see the same collection or
 * map object that was passed in.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer;
import aquintos.mdf.reuseunit.UnintegrationResult;
import aquintos.mdf.util.ReuseUnitUpdateChangedRelationOverview;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.binarydelta.ReplacedClassifiers;

public class RevertResultWrapper
{
   private ReplacedArtifacts _replacedArtifacts;
   private Set<UnintegrationResult> _unintegrationResults;
   /**
    * Final, so it keeps the set handed to the constructor for the wrapper's whole life; the set's
    * contents can still change through the returned reference.
    */
   private final Set<String> _versionChangedUUIDs;
   private Collection<MDFObject> _artifactsWithMultiplePartners;
   /**
    * Not set by the constructor; it is null until setAddedRemovedAssetArtifacts is called.
    */
   private AddedRemovedReuseUnitArtifacts _addedRemovedReuseUnitArtifacts;
   /**
    * Not set by the constructor; it is null until setChangedRelationOverview is called.
    */
   private ReuseUnitUpdateChangedRelationOverview _changedRelationOverview;
   private AdditionalArtifactsContainer _additionalArtifactsContainer;
   /**
    * Keyed by the new UUID, with the old UUID as the value; null until setOldUUIDbyNewUUID is
    * called.
    */
   private Map<String, String> _oldUUIDbyNewUUID;
   /**
    * Null until setOldToNewXmiId is called.
    */
   private Map<String, String> _oldToNewXmiId;
   private ReplacedClassifiers _replacedClassifiers;

   public RevertResultWrapper(ReplacedArtifacts replacedArtifacts, Set<UnintegrationResult> unintegrationResults,
                              Collection<MDFObject> artifactsWithMultiplePartners,
                              Set<String> versionChangedUUIDs,
                              AdditionalArtifactsContainer additionalArtifactsContainer,
                              ReplacedClassifiers replacedClassifiers)
   {
      _replacedArtifacts = replacedArtifacts;
      _unintegrationResults = unintegrationResults;
      _artifactsWithMultiplePartners = artifactsWithMultiplePartners;
      _versionChangedUUIDs = versionChangedUUIDs;
      _additionalArtifactsContainer = additionalArtifactsContainer;
      _replacedClassifiers = replacedClassifiers;
   }

   public ReplacedArtifacts getReplacedArtifacts()
   {
      return _replacedArtifacts;
   }

   public Set<UnintegrationResult> getUnintegrationResults()
   {
      return _unintegrationResults;
   }

   public Set<String> getVersionChangedUUIDs()
   {
      return _versionChangedUUIDs;
   }

   public Collection<MDFObject> getArtifactsWithMultiplePartners()
   {
      return _artifactsWithMultiplePartners;
   }

   /**
    * Reads the field _addedRemovedReuseUnitArtifacts; this getter and its setter share that field
    * despite the different name.
    */
   public AddedRemovedReuseUnitArtifacts getAddedRemovedAssetArtifacts()
   {
      return _addedRemovedReuseUnitArtifacts;
   }

   public void setAddedRemovedAssetArtifacts(AddedRemovedReuseUnitArtifacts addedRemovedAssetArtifacts)
   {
      _addedRemovedReuseUnitArtifacts = addedRemovedAssetArtifacts;
   }

   public ReuseUnitUpdateChangedRelationOverview getChangedRelationOverview()
   {
      return _changedRelationOverview;
   }

   public void setChangedRelationOverview(ReuseUnitUpdateChangedRelationOverview changedRelationOverview)
   {
      _changedRelationOverview = changedRelationOverview;
   }

   public AdditionalArtifactsContainer getAdditionalArtifactsContainer()
   {
      return _additionalArtifactsContainer;
   }

   public void setOldUUIDbyNewUUID(Map<String, String> oldUUIDbyNewUUID)
   {
      _oldUUIDbyNewUUID = oldUUIDbyNewUUID;
   }

   public Map<String, String> getOldUUIDbyNewUUID()
   {
      return _oldUUIDbyNewUUID;
   }

   public void setOldToNewXmiId(Map<String, String> oldToNewXmiId)
   {
      _oldToNewXmiId = oldToNewXmiId;
   }

   public Map<String, String> getOldToNewXmiId()
   {
      return _oldToNewXmiId;
   }

   public ReplacedClassifiers getReplacedClassifiers()
   {
      return _replacedClassifiers;
   }

}
