package vi.mdf.nodsl.modeling.util.event;

import aquintos.core.mm.container.AbstractMDFModelChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFRelationChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

/**
 * For a full merge, a lot of events are created for standard listeners.
 * Listener implementers may furthermore not have (yet) byCacheMerge checks implemented.
 * If only passed mdf attrs are of interest for them, we can shortcut this process in our own fullMerge.
 * 
 * This minimizes the events thrown, allowing listeners not supporting byCacheMerge to properly catch up.
 */
public class ModelCacheMergeMinimalEventCreator implements IReadModelListener
{
  /** Outermost Package instance this object is dedicated to (single instance). */
  private IInternalMDFOutermostPackage _outermostPackage;
  
  /** Collected feature events. */
  private final Collection<MDFFeatureEvent> _featureEvents = new ArrayList<MDFFeatureEvent>();
  
  /** Collected created MDFObjects. */
  private final Set<MDFObject> _createdArtifacts = new HashSet<MDFObject>();
  
  /** Collected model events. */
  private final Collection<AbstractMDFModelChange<Object>> _modelChanges = new ArrayList<AbstractMDFModelChange<Object>>();
  
  /**
   * Constructor.
   * 
   * @param outermostPackage The dedicated use (non-shared) package.
   */
  @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
  public ModelCacheMergeMinimalEventCreator(final IInternalMDFOutermostPackage outermostPackage)
  {
    // Used both to resolve xmiids and undo state while collecting, and to fire everything in
    // postMerge.
    _outermostPackage = outermostPackage;
  }
  
  /**
   * {@inheritDoc} We'll collect this informations.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void artifactCreated(final MDFObject mdfObject)
  {
    // Recorded first so that relationCreated can recognise relations whose two ends were both
    // created in this merge.
    _createdArtifacts.add(mdfObject);
    
    final MDFCreateChange<Object> createChange = new MDFCreateChange<Object>();
    createChange._source = mdfObject;
    createChange._uuid = mdfObject.getUUID();
    createChange._xmiid = mdfObject.getXMIID();
    // Flags must be set before the change is queued, because events are only fired later in
    // postMerge.
    setFlags(createChange);
    _modelChanges.add(createChange);
    
    final MDFFeatureEvent featureEvent = MDFFeatureEvent.elementCreated(mdfObject);
    setFlags(featureEvent);
    _featureEvents.add(featureEvent);
  }
  
  /**
   * {@inheritDoc} We'll collect this informations.
   */
  @Override
  public void relationCreated(final MDFRelationInfo relationInfo, final String sourceXmiid, final String targetXmiid,
                              final int position, final boolean isProxy)
  {
    // Relations to proxies produce no events at all.
    if (!isProxy)
    {
      // Both ends are dereferenced when building the events, so both xmiids must resolve to
      // elements.
      final MDFObject source = _outermostPackage.getElementByXmiId(sourceXmiid);
      final MDFObject target = _outermostPackage.getElementByXmiId(targetXmiid);
      
      // A relation between two objects created in the same merge is skipped. A relation with only
      // one new end still gets both a model change and a feature event.
      if (_createdArtifacts.contains(source) && _createdArtifacts.contains(target))
      {
        return;
      }
      
      _modelChanges.add(createModelChange(relationInfo, position, source, target));
      _featureEvents.add(createRelationMDFFeatureEvent(source, target, relationInfo, position));
    }
  }
  
  /**
   * Creates and returns a new model change instance (known as domain events).
   *
   * @param relationInfo The created relation info.
   * @param position The created position >= 0 or < 0 if not applicable.
   * @param source The source of the relation.
   * @param target The target of the relation.
   * @return A new model change instance (known as domain events).
   */
  @SuppressWarnings("unchecked")
  private MDFRelationChange<Object> createModelChange(final MDFRelationInfo relationInfo, final int position,
                                                      final MDFObject source, final MDFObject target)
  {
    // The change carries the opposite relation info while keeping source as its source. Flags are
    // set before the remaining fields are filled in.
    final MDFRelationChange<Object> modelChange = new MDFRelationChange<Object>(source, relationInfo.getOppositeRelationInfo());
    setFlags(modelChange);
    modelChange._uuid = source.getUUID();
    modelChange._newOpposite = target;
    modelChange._newOppositeUUID = target.getUUID();
    // A negative position (not applicable) is passed through unchanged.
    modelChange._position = position;
    return modelChange;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void postMerge()
  {
    // Fires the collected events in arrival order, in a single call. The collections are not
    // cleared here.
    _outermostPackage.fireLazyModelCacheMergeEvents(_featureEvents, _modelChanges);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Set<MDFObject> getCreatedArtifacts()
  {
    // Read-only view of the live set, so it also reflects artifacts added after this call.
    return Collections.unmodifiableSet(_createdArtifacts);
  }
  
  /**
   * Sets the relevant flags on the passed model change instance.
   *
   * @param modelChange a just created but not already fired model change.
   */
  private void setFlags(final AbstractMDFModelChange<Object> modelChange)
  {
    // Every change produced here is marked as caused by merging.
    modelChange._causedByMerging = true;
    
    final MDFUndoManager undoManager = _outermostPackage.getUndoManager();
    // Without an undo manager, the undo and redo flags keep their defaults.
    if (undoManager != null)
    {
      modelChange._causedByUndo = undoManager.isUndoing();
      modelChange._causedByRedo = undoManager.isRedoing();
    }
  }
  
  /**
   * Creates and returns a new feature event.
   * 
   * @param source The source of the relation.
   * @param target The target of the relation.
   * @param relationInfo The created relation info.
   * @param pos The created position >= 0 or < 0 if not applicable.
   * @return A new feature event for the genereated event.
   */
  private MDFFeatureEvent createRelationMDFFeatureEvent(final MDFObject source, final MDFObject target,
                                                        final MDFRelationInfo relationInfo, final int pos)
  {
    MDFFeatureEvent event;
    // A single-valued relation becomes a property set with a null old value. A multi-valued one
    // uses itemAdded when pos is negative and itemAddedAt otherwise.
    if (!relationInfo.isToTargetMultiple())
    {
      event = MDFFeatureEvent.propertySet(source, relationInfo, null, target);
    }
    else
    {
      if (pos < 0)
      {
        event = MDFFeatureEvent.itemAdded(source, relationInfo, target);
      }
      else
      {
        event = MDFFeatureEvent.itemAddedAt(source, relationInfo, target, pos);
      }
    }
    
    setFlags(event);
    return event;
  }
  
  
  /**
   * Sets the relevant flags on the passed feature event.
   *
   * @param event a just created but not already fired event.
   */
  private void setFlags(final MDFFeatureEvent event)
  {
    // Mirrors setFlags for model changes, so both kinds of event carry the same merge, undo and
    // redo markers.
    event.setCausedByMerging(true);
    
    final MDFUndoManager undoManager = _outermostPackage.getUndoManager();
    if (undoManager != null)
    {
      event.setCausedByUndo(undoManager.isUndoing());
      event.setCausedByRedo(undoManager.isRedoing());
    }
  }
}
