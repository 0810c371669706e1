package vi.mdf.nodsl.modeling.util.binarydelta;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.NoReadAccessProxiesToResolve;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.bridge.IModelTransformationDetailResult;
import aquintos.uuid.UUIDFactory;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.jmi.model.AttributeKind;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.IRelationChange;
import ru.novosoft.mdf.ext.IRemovedRelation;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFInternalReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.ChangedRelationCollectingVisitor;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.LostRelation;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel>
{
  /**
   * Whether missing relation targets are represented by proxies which may be loaded dynamically.
   */
  private boolean _dynamicLoadActive = false;

  /**
   * Set of all XMIIDs of objects without read access; relations to them are filled with proxies.
   */
  private HashSet<String> _xmiidsOfNoReadAccessObjects;


  /**
   * {@code true} replaces NoReadAccess proxies with context proxies.
   */
  private boolean _replaceNoReadAccessProxies;

  /**
   * {@code true}  load the object behind a created proxy
   * {@code false} add the created proxy to the relation
   */
  private boolean _resolveMDFObjectProxiesByLazyLoading;
  /**
   * Defines whether missing relation ends are ignored or not.
   */
  private boolean _ignoreMissingRelationEnds;

  /**
   * Log support during revert processing.
   */
  private boolean _logRevert;

  /** Log non composite relations as well. */
  private boolean _logRevertNonComposite;

  private TypeOfOrForcedAssociationChecker _typeOfAssociationChecker = new TypeOfOrForcedAssociationChecker();

  /**
   * Runtime objects which are set by the initializing phase and are needed
   * during execution of different methods
   */
  private RevertEnvironment _revertEnvironment = null;
  
  /**
   * Ids collected here are resolved only after the complete delta model has been restored.
   */
  private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards = new NoReadAccessProxiesToResolve();

  private void removeDeletedRelations(MDFObject p_srcObject,
      ForwardRelationsOfOneSourceObject p_forwardRelations)
  {
    // Sets keep each relation name once, however many targets it holds.
    Set<String> existingNonCompositeRelations = new HashSet<>();
    Set<String> collectionReferenceNames = new HashSet<>();
    Map<String, Collection<String>> existingProxies = new HashMap<>();

    Iterator<MDFInternalReference> references =
        ((InternalMDFObject) p_srcObject)
            .mdfCreateInternalReferenceIterator(MDFReferenceIteratorKind.ALL_ENUM_SET);

    // Collect all relations which are currently existing in the source object
    collectReferencedObjects(references, existingNonCompositeRelations, collectionReferenceNames, existingProxies);

    // For all relations which are currently exist in the source object check whether a reference
    // relation also exists in the reference environment of the deltamodel
    for (String existingRelName : existingNonCompositeRelations)
    {
      // Only names holding a real object or a non-collection value are visited here. A relation
      // holding nothing but proxies appears only in existingProxies and is never pruned. Proxy
      // pruning below runs when the relation still exists remotely, or when removeRelations kept a
      // preserved single target.
      boolean remove = true;

      if (!p_forwardRelations._allExistingRelationNames.contains(existingRelName))
      {
        // Returns false after clearing the collection or nulling the single value, which skips
        // proxy pruning for this name.
        remove = removeRelations(p_srcObject, collectionReferenceNames, existingRelName);
      }

      if (remove)
      {
        // Update the proxy lists, remove all proxies, which does not remotely exist.
        Collection<String> proxies = existingProxies.get(existingRelName);
        if (proxies != null)
        {
          Set<String> proxiesToDelete = findProxiesToDelete(proxies, p_forwardRelations, existingRelName);
          if (!proxiesToDelete.isEmpty())
          {
            Object referenceValue = p_srcObject.mdfGetValue(existingRelName);
            // must be an InternalMDFList
            if (referenceValue instanceof InternalMDFList)
            {
              // Proxies are removed by XMIID through InternalMDFList. A value of any other type
              // keeps its proxies.
              proxiesToDelete.forEach(((InternalMDFList)referenceValue)::removeProxy);
            }
          }
        }
      }
    }
  }

  /**
   * Removes the targets of the given relation, except those which are to be preserved.
   *
   * @param p_srcObject source object of the relation
   * @param p_collectionReferenceNames names of the multi-valued relations
   * @param p_existingRelName name of the relation
   * @return {@code true} if the single target of the relation is to be preserved and the relation was left untouched
   */
  private boolean removeRelations(MDFObject p_srcObject, Set<String> p_collectionReferenceNames,
      String p_existingRelName)
  {
    Object referenceValue = p_srcObject.mdfGetValue(p_existingRelName);
    if (p_collectionReferenceNames.contains(p_existingRelName))
    {
      @SuppressWarnings("unchecked")
      Collection<?> referenceCollection =
          (Collection<?>) referenceValue;
      Map<MDFObject, Integer> targetArtifactsToPreserve =
          collectTargetArtifactsToPreserve(p_srcObject.getXMIID(), p_existingRelName, referenceCollection);
      // Add the current relation in the list of lost relations.
      // The targets to preserve are added again afterwards.
      addLostRelation(p_srcObject, p_existingRelName, referenceCollection);
      // Cleared only after addLostRelation has been given the collection. With no targets to
      // preserve, the relation ends empty.
      referenceCollection.clear();
      for (MDFObject artifactToPreserve : targetArtifactsToPreserve.keySet())
      {
        p_srcObject.refAddToReference(p_existingRelName, artifactToPreserve);
      }
      return false;
    }
    else
    {
      if (referenceValue != null)
      {
        // Check whether the referenced object is to be preserved
        Map<MDFObject, Integer> targetArtifactsToPreserve =
            collectTargetArtifactsToPreserve(p_srcObject.getXMIID(), p_existingRelName,
                Collections.singleton(referenceValue));
        // A preserved single target returns true without recording a lost relation or changing the
        // value.
        if (!targetArtifactsToPreserve.isEmpty())
        {
          // ignore this relation completely!
          return true;
        }
      }
      // Add the currently removed relation in the list of lost relations
      addLostRelation(p_srcObject, p_existingRelName, p_srcObject.mdfGetValue(p_existingRelName));
      p_srcObject.mdfSetValue(p_existingRelName, null);
      return false;
    }
  }

  private Set<String> findProxiesToDelete(Collection<String> p_proxies,
      ForwardRelationsOfOneSourceObject p_forwardRelations, String p_existingRelName)
  {
    List<String> remoteRelationTargetXmiIds = p_forwardRelations.getRemoteRelationTargetXmiIds(p_existingRelName);
    Set<String> proxiesToDelete = new HashSet<>();
    for (String xmiId : p_proxies)
    {
      // check whether the proxy also exists remotely
      boolean existsRemotely = false;
      for (String target : remoteRelationTargetXmiIds)
      {
        if (target.equals(xmiId))
        {
          // Linear search of the remote list per proxy. With 3 proxies and 10 remote targets there
          // are at most 30 comparisons.
          existsRemotely = true;
          break;
        }
      }
      if (!existsRemotely)
      {
        proxiesToDelete.add(xmiId);
      }
    }
    return proxiesToDelete;
  }

  public void collectReferencedObjects(
      Iterator<MDFInternalReference> p_references,
      Set<String> p_existingNonCompositeRels,
      Set<String> p_collectionReferenceNames,
      Map<String, Collection<String>> p_existingProxies)
  {
    MDFInternalReference refEntry;
    String extractedRelName;

    while (p_references.hasNext())
    {
      refEntry = p_references.next();

      Object value = refEntry.getTarget();

      // Null targets are skipped, so an unset single-valued relation is not counted as existing
      // and is never cleared.
      if (value == null)
      {
        continue;
      }

      extractedRelName = refEntry.getRelationInfo().getName();

      forEachInSingleOrCollection: if (value instanceof Collection)
      {
        // collect all proxy lists separately
        for (Object object : (Collection<?>) value)
        {
          if (object instanceof MDFObject)
          {
            // this is a normal object
            p_existingNonCompositeRels.add(extractedRelName);
            p_collectionReferenceNames.add(extractedRelName);
          }
          else if(object instanceof AbstractMDFObjectProxy)
          {
            // proxies are not added to p_existingNonCompositeRels entry
            Collection<String> collection =
                p_existingProxies.computeIfAbsent(extractedRelName, k -> new HashSet<>());
            collection.add(((AbstractMDFObjectProxy) object).getXmiid());
            p_collectionReferenceNames.add(extractedRelName);
          }
          else
          {
            // Leaves the labelled block at the first element that is neither an MDFObject nor a
            // proxy. Names already recorded for earlier elements of the same collection stay in
            // the sets.
            break forEachInSingleOrCollection;
          }
        }
      }
      else
      {
        // Any non-collection value counts as existing, whatever its type, including a single
        // proxy.
        p_existingNonCompositeRels.add(extractedRelName);
      }
    }
  }

  private void fillRelation(RevertEnvironment p_environment, String p_shortRelName, boolean p_composite, String p_srcObj, String p_refObjName, String p_refObjUUID,
      MDFObject p_mdfObjFrom, Map<MDFObject, Integer> p_targetArtifactsToPreserve)
  {
    fillRelation(p_environment, p_shortRelName, p_composite, p_srcObj, p_refObjName, p_refObjUUID, p_mdfObjFrom, p_targetArtifactsToPreserve, true);
  }

  private void fillRelation(RevertEnvironment p_environment, String p_shortRelName, boolean p_composite, String p_srcObj, String p_refObjName, String p_refObjUUID,
      MDFObject p_mdfObjFrom, Map<MDFObject, Integer> p_targetArtifactsToPreserve, boolean ignoreRelations)
  {
    MDFObjectProxy proxy;
    MDFObject mdfObjTo;
    IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND rc;
    boolean isOppositeComposite;

    Map<String, String> missingXMIIDEndPointsToExistingUUID = p_environment._missingXmiToExistingUUIDMap;

    MDFOutermostPackage mdfOutermost = p_mdfObjFrom.mdfGetOutermostPackage();

    /*
     * check if the relation that is currently being processed should be ignored
     */
    if (ignoreRelations && isRelationToBeIgnored(p_srcObj, p_refObjName, p_shortRelName))
    {
      return;
    }

    // Runs regardless of ignoreRelations, so a locally removed relation is never re-created from
    // the delta.
    if (isRelationLocallyRemoved(mdfOutermost, p_srcObj, p_refObjName, p_shortRelName))
    {
      return;
    }

    String targetObject = p_refObjName;
    mdfObjTo = mdfOutermost.getElementByXmiId(targetObject);

    // check uuid lookuptable
    if (mdfObjTo == null && missingXMIIDEndPointsToExistingUUID != null)
    {
      String mappedUUID = missingXMIIDEndPointsToExistingUUID.get(targetObject);

      if (mappedUUID != null)
      {
        mdfObjTo = mdfOutermost.getElementByUUID(mappedUUID);
        if (mdfObjTo != null)
        {
          // Switching to the found object's XMIID makes the composite lookup and createMDFRelation
          // below use the existing object, not the missing id.
          targetObject = mdfObjTo.getXMIID();
        }
      }
    }

    if (mdfObjTo == null)
    {
      // A proxy may already be registered for this id. If it is a NoReadAccess proxy and the id is
      // not in the no-read-access set, nothing is added now and the id is queued for later
      // resolution.
      AbstractMDFObjectProxy objectProxy = ((IInternalMDFOutermostPackage) mdfOutermost).getProxy(targetObject);

      // _xmiidsOfNoReadAccessObjects is dereferenced whenever a target is missing, so it must be
      // set before such a relation is filled.
      if (_xmiidsOfNoReadAccessObjects.contains(targetObject))
      {
        AbstractMDFObjectProxy proxy2;
        if (!_replaceNoReadAccessProxies)
        {
          proxy2 = ((IInternalMDFOutermostPackage) mdfOutermost).createNoReadAccessProxy(targetObject);
        }
        else
        {
          // NoReadAccess proxies are replaced with context proxies
          proxy2 = ((IInternalMDFOutermostPackage) mdfOutermost).createMDFObjectProxy(targetObject);
        }
        // create a proxy for that target and add the entry to the source
        addProxy(p_mdfObjFrom, p_shortRelName, proxy2, p_composite);
      }
      else if ((Object) objectProxy instanceof MDFNoReadAccessProxy)
      {
        // This object proxy has to be resolved in the delta model,
        // but only after the complete delta model is restored.
        _noReadAccessProxiesToResolveAfterwards.addXmiidToResolve(objectProxy.getXmiid());
      }
      else if (_dynamicLoadActive)
      {
        boolean onlyPreserveTypeOfEnds = p_environment.isOnlyPreserveTypeOfEnds();

        // With onlyPreserveTypeOfEnds set, only typeOf or forced association ends are filled
        // dynamically. Other ends are skipped without a proxy.
        if( !onlyPreserveTypeOfEnds ||
            _typeOfAssociationChecker.isTypeOfOrForcedAssociationEnd(p_mdfObjFrom.mdfGetClass(),p_shortRelName))
        {
          // A target recorded as removed in the delta leaves the relation unfilled instead of
          // getting a proxy.
          ObjectData objectData = (ObjectData) _revertEnvironment._deltaModel.getUUIDToRemovedObjectData().get(p_refObjUUID);

          if (objectData != null)
          {
            // the target object is removed in the delta model, so the relation is not filled
            return;
          }

          proxy = ((IInternalMDFOutermostPackage) mdfOutermost).createMDFObjectProxy(targetObject);

          // Check whether the opposite end of a non composite relation is composite
          isOppositeComposite = (p_composite == false) && isOppositeComposite(mdfOutermost.getBridge(), p_mdfObjFrom, p_shortRelName);

          // A composite opposite end forces loading even without lazy loading, so in this branch
          // such a target is never added as a bare proxy.
          if (_resolveMDFObjectProxiesByLazyLoading == true || isOppositeComposite == true)
          {
            // load the object behind the proxy
            loadProxy(mdfOutermost, p_shortRelName, p_mdfObjFrom, proxy);
          }
          else
          {
            // create a proxy for that target and add the entry to the source
            addProxy(p_mdfObjFrom, p_shortRelName, proxy, p_composite);
          }
        }
        else
        {
          return;
        }
      }
      else if (!_ignoreMissingRelationEnds)
      {
        /* there should be really no missing objects */
        Log.errorMessage(
            "Target object of relation " + p_shortRelName + " is missing " + targetObject + " for source " + p_srcObj,
            new Object[0]);
        // With _ignoreMissingRelationEnds set, the missing end is dropped without a message.
        // Either way the relation stays unfilled and no exception is raised.
        return;
      }
    }
    else
    {
      if (p_targetArtifactsToPreserve.size() > 0)
      {
        // This changes the caller's map. Entries still present after all relations are filled are
        // the preserved targets the delta did not re-create.
        p_targetArtifactsToPreserve.remove(mdfObjTo);
      }
      rc = IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;

      IMDFModelBridge<Object, Object, Object> bridge = mdfOutermost.getBridge();

      if (p_composite == true)
      {
        MDFObject source = mdfOutermost.getElementByXmiId(p_srcObj);
        MDFObject target = mdfOutermost.getElementByXmiId(targetObject);

        if (_logRevert == true)
        {
          Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} created",
              new Object[]{p_shortRelName, getLogOutput(source), getLogOutput(target)});
        }

        // existRelation returns false when either end is null, so creation is still attempted
        // then. Otherwise this check prevents adding a duplicate composite link.
        if (existRelation(source, target, p_shortRelName) == false)
        {
          rc = bridge.createMDFRelation(p_shortRelName, p_srcObj, targetObject);
        }
      }
      else
      {
        rc = internalFillNonCompositeRelation(p_shortRelName, p_mdfObjFrom, mdfObjTo);
      }

      // Any result other than OK, from either branch, aborts the whole revert with an unchecked
      // exception.
      if (rc != IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK)
      {
        // a failed revert is a fatal error
        throw new MDFRuntimeException("error creating relations");
      }
    }
  }

  private IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND internalFillNonCompositeRelation(String p_shortRelName,
      MDFObject p_mdfObjFrom, MDFObject p_mdfObjTo)
  {
    // Requires _revertEnvironment to be set before any non-composite relation is filled.
    if (_revertEnvironment._preserveCompatibleTypesOfs)
    {
      MDFRelationInfo relationInfo = p_mdfObjFrom.mdfGetClass().mdfGetRelationInfo(p_shortRelName);

      if (relationInfo.isToTargetIsTypeOf())
      {
        Object currentTarget = p_mdfObjFrom.mdfGetValue(relationInfo);

        // Keeping the reused value returns before internalFillRelation, so nothing is recorded as
        // lost and no candidate is queued.
        if (currentTarget instanceof MDFObject && ((MDFObject)currentTarget).isReuseOf(p_mdfObjTo))
        {
          // if the current value is a reuse of the new value, the current value is kept
          return IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;
        }
        else
        {
          // queue as candidate for type localization
          _revertEnvironment._typeLocalizationCandidates.add(new TypeLocalizationCandidate(p_mdfObjTo,  p_mdfObjFrom, relationInfo));
        }
      }
    }

    // A queued type-localization candidate does not stop the relation from being filled here.
    if (_logRevert && _logRevertNonComposite)
    {
      Log.printInfoText("Relation ''{0}'' from source {1} to target {2} created",
          new Object[]{p_shortRelName, getLogOutput(p_mdfObjFrom), getLogOutput(p_mdfObjTo)});
    }

    return internalFillRelation(p_mdfObjFrom, p_mdfObjTo, p_shortRelName);
  }

  private IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND internalFillRelation(MDFObject p_mdfObjFrom, MDFObject p_mdfObjTo,
      String p_shortRelName)
  {
    ChangedRelationCollectingVisitor listener = new ChangedRelationCollectingVisitor();

    // A fresh UUID per call gives this listener a key of its own, so it cannot collide with
    // another registered listener.
    String listenerID = UUIDFactory.createUUID();

    p_mdfObjFrom.mdfGetOutermostPackage().registerDelta("RELATIONCHANGE" + listenerID, listener, false);
    IMDFModelBridge<Object, Object, Object> bridge = p_mdfObjFrom.mdfGetOutermostPackage().getBridge();

    IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND result = bridge.makeNonCompositeRelation(p_mdfObjFrom, p_mdfObjTo, p_shortRelName);

    // Deregistered right after the bridge call, so only changes caused by this one relation are
    // collected.
    p_mdfObjFrom.mdfGetOutermostPackage().deregisterDelta("RELATIONCHANGE" + listenerID, false);

    List<LostRelation> lostRelations = listener.getLostRelations();

    // Relations the bridge dropped while setting this one are recorded as lost.
    for (LostRelation lostRelation : lostRelations)
    {
      addLostRelation(lostRelation.getSource(), lostRelation.getRoleName(), lostRelation.getTarget());
    }
    return result;
  }

  /**
   * Checks whether the relation from source to target already exists.
   */
  private static boolean existRelation(MDFObject mdfObjFrom, MDFObject mdfObjTo,
      String shortRelName)
  {
    if (mdfObjFrom != null && mdfObjTo != null)
    {
      Class<?> kind = mdfObjFrom.mdfGetFeatureType(shortRelName);

      // Only a declared type of exactly Set or List is treated as multi-valued here.
      if (kind == Set.class || kind == List.class)
      {
        Collection<?> featColl = ((Collection<?>) mdfObjFrom.mdfGetValue(shortRelName));
        return featColl.contains(mdfObjTo);
      }
      else
      {
        MDFObject featValue =
            (MDFObject) mdfObjFrom.mdfGetValue(shortRelName);

        if (featValue != null)
        {
          return featValue.equals(mdfObjTo);
        }
      }
    }

    return false;
  }

  /**
   * Loads the object behind the proxy into the given relation, if a model access is available.
   */
  private static void loadProxy(MDFOutermostPackage mdfOutermost, String shortRelName, MDFObject mdfObjFrom,
      MDFObjectProxy proxy)
  {
    /*
     * Use the loader to get the object behind the proxy
     * instead of adding the proxy to the relation.
     */
    IMDFModelAccess<?, ?> db = mdfOutermost.getDB();
    // Without a model access nothing is loaded, and the relation stays unfilled with no error.
    if (db != null)
    {
      db.loadMDFObjectProxies(mdfObjFrom, shortRelName, new MDFObjectProxy[]{proxy});
    }
  }

  /**
   * Checks if a relation is marked as deleted in case of local modifications.
   */
  private static boolean isRelationLocallyRemoved(MDFOutermostPackage p_mdfOutermost, String p_srcUUID,
      String p_tgtUUID, String p_relationName)
  {
    IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult =
        ((IInternalMDFOutermostPackage) p_mdfOutermost).getIgnoreCheckInStatesAndLocksResult();

    if (ignoreCheckInStatesAndLocksResult != null)
    {
      LocallyChangedRelations changeRelations = ignoreCheckInStatesAndLocksResult.getChangeRelations();

      MDFObjectWrapper srcObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(p_srcUUID);
      MDFObjectWrapper dstObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(p_tgtUUID);

      // Both ends must have wrappers. Otherwise the relation is never considered locally removed.
      if (srcObjectWrapper != null && dstObjectWrapper != null)
      {
        LocallyChangedRelation locallyChangedRelation = changeRelations.getLocallyChangedRelation(srcObjectWrapper);

        if (locallyChangedRelation != null)
        {
          // removed relations are marked as deleted in the map
          List<IRelationChange> list = locallyChangedRelation.get(p_relationName);

          if (list != null)
          {
            // all entries for the relation are checked, not only the first one
            for (IRelationChange iRelationChange : list)
            {
              // this is the target of the relation in question
              if (iRelationChange.getTarget().equals(dstObjectWrapper)  &&
                  iRelationChange instanceof IRemovedRelation)
              {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  private void addProxy(MDFObject p_mdfObjFrom, String p_shortRelName, AbstractMDFObjectProxy p_proxy,
      boolean p_composite)
  {
    if (_logRevert)
    {
      if (p_composite)
      {
        Log.printInfoText("Composite relation ''{0}'' from container {1} to proxy object {2} created",
            new Object[]{p_shortRelName, getLogOutput(p_mdfObjFrom), p_proxy});
      }
      else if (_logRevertNonComposite)
      {
        Log.printInfoText("Relation ''{0}'' from source {1} to proxy target {2} created",
            new Object[]{p_shortRelName, getLogOutput(p_mdfObjFrom), p_proxy});
      }
    }

    Class<?> value = p_mdfObjFrom.mdfGetFeatureType(p_shortRelName);

    // Multi-valued ends get the proxy appended, while single-valued ends are overwritten.
    if (Collection.class.isAssignableFrom(value))
    {
      @SuppressWarnings("unchecked")
      Collection<AbstractMDFObjectProxy> col =
          (Collection<AbstractMDFObjectProxy>) p_mdfObjFrom.mdfGetValue(p_shortRelName);

      col.add(p_proxy);
    }
    else
    {
      // Add the currently removed relation in the list of lost relations
      addLostRelation(p_mdfObjFrom, p_shortRelName);
      // Set after the lost relation is recorded, while the previous target is still in place.
      p_mdfObjFrom.mdfSetValue(p_shortRelName, p_proxy);
    }
  }

  /**
   * Reads all attributes of an object in the binary delta.
   *
   * @param gis containing attributes
   * @param bridge for extracting short attribute names
   * @return attributes
   * @throws IOException
   */
  private static Set<BinaryDeltaAttribute> readBelongingAttributes(IBinaryReader gis,
      IMDFModelBridge<?, ?, ?> bridge)
      throws IOException
  {
    Set<BinaryDeltaAttribute> attributes = new HashSet<>();

    while (gis.readNextAttribute())
    {
      // Names are stored already shortened by extractMethodName.
      String attrName = bridge.extractMethodName(gis.getAttName());
      String attLocale = gis.getAttLocale();
      boolean svnRelevant = gis.isAttSvnRelevant();
      attributes.add(new BinaryDeltaAttribute(attrName, gis.getAttValue(), attLocale, svnRelevant));
    }
    return attributes;
  }

  /**
   * Merges delta of changed attributes with the given object.
   *
   * @param changedMDFObject object to update
   * @param newAttributes delta
   * @param oldAttributes previous attributes
   * @param bridge for extracting long and short attribute names
   */
  private void changedObjectsMerging(MDFObject changedMDFObject,
      Set<BinaryDeltaAttribute> newAttributes, Set<BinaryDeltaAttribute> oldAttributes,
      IMDFModelBridge<?, ?, ?> bridge)
  {
    // reset attributes missing in the delta, then update the changed ones
    setAttributes((InternalMDFObject) changedMDFObject, newAttributes, oldAttributes, bridge);
    compareAndUpdateAttributes(changedMDFObject, newAttributes, bridge, oldAttributes.isEmpty());
  }

  /**
   * Filter accepting attributes which are neither volatile nor to be ignored.
   *
   * @param changedMDFObject object the attributes belong to
   * @param bridge for extracting short attribute names
   * @param useMethodName whether the volatile check uses the short name
   * @return the filter
   */
  private Predicate<BinaryDeltaAttribute> commonAttributeFilter(MDFObject changedMDFObject, IMDFModelBridge<?, ?, ?> bridge, boolean useMethodName) {
    return entry ->
    {
      // extract the attribute name from deltamodel
      String attName = entry.getName();
      // useMethodName selects the short or the full delta name for the volatile check. The ignore
      // check always uses the short name.
      String name = bridge.extractMethodName(attName);

      // filter volatile attributes
      if (bridge.isVolatileAttribute(useMethodName ? name : attName))
      {
        return false;
      }

      if (isAttributeToIgnore(changedMDFObject, name))
      {
        return false;
      }

      return true;
    };
  }

  /**
   * Resets attribute values which are not contained in the new attributes of the deltamodel.
   *
   * @param changedMDFObject object to update
   * @param newAttributes model attributes to compare with
   * @param oldAttributes previous attributes
   * @param bridge for extracting long and short attribute names
   */
  private void setAttributes(InternalMDFObject changedMDFObject,
      Set<BinaryDeltaAttribute> newAttributes, Set<BinaryDeltaAttribute> oldAttributes,
      IMDFModelBridge<?, ?, ?> bridge)
  {

    Set<String> methodsNamesInNew = collectMethodNames(newAttributes, bridge);

    // collect all old attributes which are not contained in the new attributes
    Predicate<BinaryDeltaAttribute> attributeFilter =
        (entry) ->
        {
          // extract the attribute name from deltamodel
          String oldAttName = entry.getName();
          String name = bridge.extractMethodName(oldAttName);

          // Matching is by short name. An old and a new entry with different full names but the
          // same short name count as present in both and are not reset.
          if (oldAttName == null || name == null || methodsNamesInNew.contains(name))
          {
            // ignore attributes which are present in both old and new attributes or have no name
            return false;
          }

          // reset only if value is != null and the object does not have the default value
          if (entry.getValue() == null || hasDefaultJavaValue(changedMDFObject, oldAttName))
          {
            return false;
          }

          return true;
        };
    // Passing false makes the volatile check use the full name from the old entry.
    Predicate<BinaryDeltaAttribute> filter = attributeFilter.and(commonAttributeFilter(changedMDFObject, bridge, false));

    oldAttributes.stream().filter(filter).forEach(entry -> {
      String name = bridge.extractMethodName(entry.getName());

      // Context attributes are reset only when they are handled or carry the default marker for
      // versions. All other attributes are always reset.
      if (attributeMustBeResetted(changedMDFObject, name) == false)
      {
        return;
      }

      // now we use mdfSetValue to reset to the initial value
      Object value = entry.getValue();
      // The attribute info is looked up by the shortened name, while mdfSetValue receives the
      // extracted name.
      Object initialValue = changedMDFObject.mdfGetClass().mdfGetAttributeInfo(MDFObjectUtil.shortenName(name)).getInitialValue();

      if (value instanceof BinaryDeltaAttribute)
      {
        BinaryDeltaAttribute bda = (BinaryDeltaAttribute) value;

        String languageTag = bda.getLocale();
        // A missing language tag resets with a null locale.
        Locale locale = languageTag != null ? Locale.forLanguageTag(languageTag) : null;
        changedMDFObject.mdfSetValue(name, initialValue, locale);

        if(bda.isSvnRelevant())
        {
          changedMDFObject.mdfSetSvnLocale(name, locale);
        }
      }
      changedMDFObject.mdfSetValue(name, initialValue);

    });
  }

  /**
   * Checks whether the given attribute has to be reset.
   */
  private boolean attributeMustBeResetted(InternalMDFObject changedMDFObject, String name)
  {
    AttributeKind attributeKind = changedMDFObject.mdfGetAttributeKind(name);
    boolean set = false;
    if (isContextAttribute(attributeKind))
    {
      if (hasToHandleContextAttribute(changedMDFObject, name) || isDefaultMarkerForVersionAttribute(changedMDFObject, name))
      {
        set = true;
      }
    }
    else
    {
      set = true;
    }
    return set;
  }

  /**
   * Collects the short method names for given attributes.
   *
   * @param attributes
   * @param bridge for extracting short attribute names
   * @return set of method names
   */
  private static Set<String> collectMethodNames(Set<BinaryDeltaAttribute> attributes, IMDFModelBridge<?, ?, ?> bridge)
  {
    // Collecting into a set collapses duplicate short names.
    return attributes.stream().map(e -> bridge.extractMethodName(e.getName())).collect(Collectors.toSet());
  }
}
