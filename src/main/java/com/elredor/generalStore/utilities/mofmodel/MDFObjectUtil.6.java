package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ICheckoutable;
import com.vector.annotations.obfuscation.Keep;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.container.MDFContainerUtil;

@Keep
public class MDFObjectUtil {
  static List<MDFObject> cloneForReusage(MDFOutermostPackage oPackage, List<MDFObject> objects,
      CloneEnvironment cloneEnvironment) {
    try {
      // Relations are not cloned per object here; innerClone clones them in one separate step
      // after all objects are cloned.
      cloneEnvironment._cloneRelations = false;
      IInternalMDFOutermostPackage internalOPackage = (IInternalMDFOutermostPackage)oPackage;
      // Rich-text reloading stays off for the whole clone and is turned back on when the resource
      // closes, also on an exception.
      try (MDFAutoCloseable x = internalOPackage.execWithDisabledReloadingOfRichTexts()) {
        if (!cloneEnvironment._disableSetDefaultMarker) {
          return innerClone(objects, cloneEnvironment);
        } else {
          // The nested resource closes before the outer one, so default-marker setting is turned
          // back on first.
          try (MDFAutoCloseable y = internalOPackage.execWithDisabledDefaultMarkerAttributeSetting()) {
            return innerClone(objects, cloneEnvironment);
          }
        }
      }
    } catch (Throwable thrown) {
      // passes exceptions from closing on without declaring them
      throw rethrow$(thrown);
    }
  }

  /**
   * Nested entries are reduced before cloning so that the result can hold fewer entries than the
   * input; it has one clone per remaining entry, in the filtered collection's order.
   */
  private static List<MDFObject> innerClone(List<MDFObject> objects, CloneEnvironment cloneEnvironment) {
    Collection<MDFObject> filteredMDFObjects = getRootsOfDisjunctSubtreesAndDeleteChilds(objects);
    List<MDFObject> result = new ArrayList<>(filteredMDFObjects.size());
    MDFObject someClone = null;

    for (MDFObject mdfObject : filteredMDFObjects) {
      someClone = ((InternalMDFObject)mdfObject).mdfClone(cloneEnvironment).getClone();
      result.add(someClone);
    }

    // Relations are cloned once, after every clone exists, and through the last clone only. When
    // the filtered collection is empty nothing is cloned and this call is skipped.
    if (someClone != null) {
      ((InternalMDFObject)someClone).cloneRelations(cloneEnvironment);
    }

    return result;
  }

  static CloneEnvironment createDefaultCloneEnvironment(MDFOutermostPackage outermostPackage) {
    return CloneEnvironment.reuse(outermostPackage);
  }

  /**
   * Returns null when nothing was cloned. The clone is cast to the interface class of mdfObject.
   */
  public static <T_Result extends MDFObject> T_Result cloneForReusageWithExternalRelations(
      MDFOutermostPackage oPackage, T_Result mdfObject) {
    CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(oPackage);
    cloneEnvironment._copyExternalRelations = true;
    List<MDFObject> cloned = cloneForReusage(oPackage, Collections.<MDFObject>singletonList(mdfObject), cloneEnvironment);

    if (!cloned.isEmpty()) {
      Class<T_Result> resultType = (Class<T_Result>)mdfObject.mdfGetInterfaceClass();
      return resultType.cast(cloned.get(0));
    } else {
      return null;
    }
  }

  public static Set<Reference> getPossibleCompositeReferences(MDFObject child, MDFObject possibleParent) {
    // The runtime class of child is used, not its interface class.
    return getPossibleCompositeReferences(child.getClass(), possibleParent);
  }

  public static Set<Reference> getPossibleCompositeReferences(
      Class<? extends MDFObject> elementClass,
      MDFObject possibleParent) {
    Set<Reference> parentChildRelations = new HashSet<Reference>();
    List<Reference> compositeReferences = getAvailableChildrenReferences(possibleParent);

    // For collection-valued references the element type is compared. A reference qualifies when
    // its type is elementClass or a supertype of it.
    for (Reference reference : compositeReferences) {
      Class<?> clazz = possibleParent.mdfGetFeatureType(reference.getName());

      if (Collection.class.isAssignableFrom(clazz)) {
        clazz = possibleParent.mdfGetFeatureElementType(reference.getName());
      }

      boolean assignableFrom = clazz.isAssignableFrom(elementClass);

      if (assignableFrom) {
        parentChildRelations.add(reference);
      }
    }

    return parentChildRelations;
  }

  /**
   * With a null roleName, any matching reference is returned. The set is a HashSet, so with
   * several matches the choice is not specified. Returns null when nothing matches the role.
   */
  public static Reference getCompositReferenceFromParentToChild(MDFObject parent,
      Class<? extends MDFObject> elementClass, String roleName)
  {
    Set<Reference> references = getPossibleCompositeReferences(elementClass, parent);
    if (references.isEmpty()) {
      return null;
    }

    Reference reference = null;
    if (roleName != null) {
      for (Reference ref : references) {
        if (ref.getName().equals(roleName)) {
          reference = ref;
          break;
        }
      }
      if (reference == null) {
        return null;
      }
    } else {
      reference = references.iterator().next();
    }
    return reference;
  }

  /**
   * Counts as reused when the container type has more than one instance. An object without a
   * container is reused only through invisible reuse.
   */
  public static boolean isReUsed(MDFObject mdfObject) {
    if ((mdfObject instanceof GMDObject) && ((GMDObject)mdfObject).hasInvisibleReuse()) {
      return true;
    }

    MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();

    if (mdfContainer != null) {
      MContainerType<?> mdfContainerType = mdfContainer.mdfGetContainerType();

      if ((mdfContainerType != null) && mdfContainerType.mdfGetInstancesSize() > 1) {
        return true;
      }
    }

    return false;
  }

  /**
   * Looks at the parent container's type, not the object's own.
   */
  public static boolean isParentReUsed(MDFObject mdfObject) {
    MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();

    if (mdfContainer != null) {
      mdfContainer = mdfContainer.mdfGetParentContainer();

      if (mdfContainer != null) {
        MContainerType<?> mdfContainerType = mdfContainer.mdfGetContainerType();

        if (mdfContainerType != null) {
          return (mdfContainerType.mdfGetInstancesSize() > 1);
        }
      }
    }

    return false;
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject) {
    return getReUsesOfObject(mdfObject, true);
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf) {
    return getReUsesOfObject(mdfObject, includeSelf, false);
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf,
      boolean onlySameContext) {
    return getReUsesOfObject(mdfObject, includeSelf, onlySameContext, false);
  }

  public static Set<MDFObject> getReusesOfObjectConsideringAutoCheckout(MDFObject mdfObject,
      boolean includeSelf) {
    return getReusesOfObjectConsideringAutoCheckoutForNewChildren(mdfObject, includeSelf);
  }

  /**
   * Returns mdfObject, plus each object with the same object UUID in the other instances of its
   * container type, as long as the check-out condition holds for that instance. The result cannot
   * be modified.
   */
  public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForNewChildren(
      T_Result mdfObject, boolean includeSelf) {
    if (isReUsed(mdfObject) && hasContainerType(mdfObject)) {
      Set<T_Result> result = new HashSet<T_Result>();
      ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      MContainer<?> container = mdfObject.mdfGetMDFContainer();
      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      for (Object object : instances) {
        if (!(object instanceof MContainerInstance)) {
          continue;
        }
        if (!includeSelf && container.equals(object)) {
          continue;
        }
        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
        if (element != null && MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(container, instance)) {
          result.add((T_Result)mdfObject.getClass().cast(element));
        }
      }
      if (includeSelf) {
        result.add(mdfObject);
      }
      return Collections.unmodifiableSet(result);
    }
    if (includeSelf) {
      return Collections.singleton(mdfObject);
    }
    return Collections.emptySet();
  }

  /**
   * Same as the variant for new children, except that a container root counts only when the same
   * reused parent is checked out; its own check-out is not enough.
   */
  public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForDelete(
      T_Result mdfObject, boolean includeSelf) {
    if (isReUsed(mdfObject) && hasContainerType(mdfObject)) {
      Set<T_Result> result = new HashSet<T_Result>();
      ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      MContainer<?> container = mdfObject.mdfGetMDFContainer();
      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      for (Object object : instances) {
        if (!(object instanceof MContainerInstance)) {
          continue;
        }
        if (!includeSelf && container.equals(object)) {
          continue;
        }
        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
        if (element != null) {
          if (element.mdfIsMDFContainerRoot()) {
            // the root of a reused tree has to be checked-out (immediately or implicitly) for performing a reuse
            if (MDFContainerUtil.isSameReusedParentIsCheckedOut(container, instance)) {
              result.add((T_Result)mdfObject.getClass().cast(element));
            }
          } else {
            if (MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(container, instance)) {
              result.add((T_Result)mdfObject.getClass().cast(element));
            }
          }
        }
      }
      if (includeSelf) {
        result.add(mdfObject);
      }
      return Collections.unmodifiableSet(result);
    }
    if (includeSelf) {
      return Collections.singleton(mdfObject);
    }
    return Collections.emptySet();
  }

  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf,
      boolean onlySameContext, boolean sameContextAlsoForNonVersionObjects) {
    // Reuses are cast to the runtime class of mdfObject.
    Class<T_Result> interfaceToCastTo = (Class<T_Result>)mdfObject.getClass();
    return getReUsesOfObject(mdfObject, includeSelf, onlySameContext, sameContextAlsoForNonVersionObjects, interfaceToCastTo);
  }

  /**
   * Container roots are found as each instance's root. Other objects are found by their composed
   * UUID with the context set to each instance's UUID. The same ComposedUUID is overwritten on
   * every pass. The result is always a new modifiable set, with mdfObject in it when includeSelf
   * is set.
   */
  public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf,
    boolean onlySameContext, boolean considerContextOfVersionObjectForNonVersionObjects, Class<T_Result> interfaceToCastTo) {
    Set<T_Result> result = new HashSet<T_Result>();

    if (includeSelf) {
      result.add(mdfObject);
    }

    if (isReUsed(mdfObject) && hasContainerType(mdfObject)) {
      MContainer<?> container = mdfObject.mdfGetMDFContainer();
      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      MDFOutermostPackage outermost = mdfObject.mdfGetOutermostPackage();
      ComposedUUID uuid = new ComposedUUID();
      if (!mdfObject.mdfIsMDFContainerRoot()) {
        uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      }

      for (Object object : instances) {
        if (!(object instanceof MContainerInstance<?>)) {
          continue;
        }

        // Skips the instance holding mdfObject itself; with includeSelf it was already added
        // above.
        if (!includeSelf && container.equals(object)) {
          continue;
        }

        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        MDFObject possibleReuse;
        if (mdfObject.mdfIsMDFContainerRoot()) {
          possibleReuse = instance.mdfGetRoot();
        } else {
          uuid.setContextUUID(instance.getUUID());
          possibleReuse = outermost.getElementByUUID(uuid.toString());
        }

        if (isReusePartOfExpectedContext(mdfObject, possibleReuse, onlySameContext,
          considerContextOfVersionObjectForNonVersionObjects)) {
          result.add(interfaceToCastTo.cast(possibleReuse));
        }
      }
      return result;
    } else {
      return result;
    }
  }

  /**
   * Finds the reuses of the given artifact that have the same path to a reuse of the given parent.
   *
   * @param artifact whose reuses are searched.
   * @param parent of the artifact.
   * @param parentReuseToUse the parent reuse to check the path against, or null to check against all reuses of the parent.
   * @return the matching reuses of the artifact.
   */
  public static Set<MDFObject> getReusesWithSameParentPath(MDFObject artifact, MDFObject parent,
      MDFObject parentReuseToUse) {
    if (parentReuseToUse != null) {
      return getReuseWithSameParentPathForGivenParentReuse(artifact, parent, parentReuseToUse);
    }

    Set<MDFObject> parentReuses = getReUsesOfObject(parent, false);
    // When artifact is parent, the reuses of parent are the answer.
    if (artifact == parent) {
      return parentReuses;
    }

    Set<MDFObject> result = new HashSet<MDFObject>();
    for (MDFObject contextReuse : getReUsesOfObject(artifact, false, true)) {
      for (MDFObject parentReuse : parentReuses) {
        if (isParent(parentReuse, contextReuse)) {
          if (hasSamePathToParent(artifact, parent, contextReuse, parentReuse, false)) {
            result.add(contextReuse);
            // Each reuse is added at most once; the search moves on to the next reuse after the
            // first matching parent reuse.
            break;
          }
        }
      }
    }
    return result;
  }

  private static <T extends MDFObject> boolean isReusePartOfExpectedContext(T mdfObject, MDFObject possibleReuse,
    boolean onlySameContext, boolean considerContextOfVersionObjectForNonVersionObjects) {

    if (possibleReuse != null) {
      // The context check only runs when onlySameContext is set. Without
      // considerContextOfVersionObjectForNonVersionObjects, non-root objects are accepted without
      // it. A null candidate is always rejected.
      if (!onlySameContext || (!considerContextOfVersionObjectForNonVersionObjects && !mdfObject.mdfIsMDFContainerRoot())
                             || isInSameContext(mdfObject, possibleReuse, considerContextOfVersionObjectForNonVersionObjects)) {
        return true;
      }
    }
    return false;
  }

  private static Set<MDFObject> getReuseWithSameParentPathForGivenParentReuse(MDFObject artifact, MDFObject parent, MDFObject parentReuseToUse) {
    if (artifact == parent) {
      return Collections.singleton(parentReuseToUse);
    }

    Set<MDFObject> result = new HashSet<MDFObject>();
    // A parentReuse from another outermost package is matched through the container type and
    // version IDs there, not through the local reuses of artifact.
    if (parentReuseToUse.mdfGetOutermostPackage() != parent.mdfGetOutermostPackage()) {
      MDFObject contextReuse = findMatchingReuseFromForeignParent(artifact, parent, parentReuseToUse);

      if (contextReuse != null) {
        result.add(contextReuse);
      }
    } else {
      for (MDFObject contextReuse : getReUsesOfObject(artifact, false, true)) {
        if (isParent(parentReuseToUse, contextReuse)) {
          if (hasSamePathToParent(artifact, parent, contextReuse, parentReuseToUse, false)) {
            result.add(contextReuse);
            break;
          }
        }
      }
    }

    return result;
  }

  private static MDFObject findMatchingReuseFromForeignParent(MDFObject artifactToCheck, MDFObject parent,
      MDFObject foreignParent) {
    // For roots, only instances with the artifact's local reuse sequence are tried. The first
    // instance whose path matches wins.
    MContainerType<?> containerType = foreignParent.mdfGetOutermostPackage()
      .getReusableContainerByUUID(artifactToCheck.mdfGetMDFContainer().mdfGetContainerType().getUUID());
    // the containerType might not exists in other context so there can't be any reuses in the other context
    if (containerType == null) {
      return null;
    }

    boolean isRoot = artifactToCheck.mdfIsMDFContainerRoot();
    int lrs = artifactToCheck.mdfGetMDFContainer().mdfGetLocalReuseSequence();
    for (MContainerInstance<?> instance : containerType.mdfGetInstances()) {
      if (isRoot && (instance.mdfGetLocalReuseSequence() != lrs)) {
        continue;
      }

      MDFObject object = isRoot ? instance.mdfGetRoot()
          : instance.mdfGetElementByTypeUUID(artifactToCheck.mdfGetTypeUUID());
      if (object != null && hasSamePathToParent(artifactToCheck, parent, object, foreignParent, true)) {
        return object;
      }
    }

    return null;
  }

  /**
   * Walks up the composite chains of artifact and reuse together until both reach parent and
   * parentReuse at the same time. Foreign reuses are matched by version ID, local ones by
   * isReuseOf. Returns false as soon as either chain ends or a step does not match.
   */
  public static boolean hasSamePathToParent(MDFObject artifact, MDFObject parent, MDFObject reuse, MDFObject parentReuse,
      boolean isForeignReuse) {
    if (artifact == parent && reuse == parentReuse) {
      return isForeignReuse ? Objects.equals(parent.mdfGetVersionID(), parentReuse.mdfGetVersionID()) : parent.isReuseOf(parentReuse);
    }
    MDFObject artifactImmediateComposite = artifact.refImmediateComposite();
    MDFObject reuseImmediateComposite = reuse.refImmediateComposite();

    if (artifactImmediateComposite != null && reuseImmediateComposite != null &&
        (isForeignReuse ? Objects.equals(artifactImmediateComposite.mdfGetVersionID(), reuseImmediateComposite.mdfGetVersionID())
       : artifactImmediateComposite.isReuseOf(reuseImmediateComposite))) {
      // Container roots also need an equal local reuse sequence, so two reuses of the same root at
      // one level are told apart.
      if (artifact.mdfIsMDFContainerRoot() && artifact.mdfGetMDFContainer().mdfGetLocalReuseSequence() != reuse
          .mdfGetMDFContainer().mdfGetLocalReuseSequence()) {
        return false;
      }

      return hasSamePathToParent(artifactImmediateComposite, parent, reuseImmediateComposite, parentReuse, isForeignReuse);
    }

    return false;
  }

  /**
   * The given uuid is changed: its revision is decremented, for example from 3 to 2. The result is
   * empty for a null or relative revision, for revision 0, or when no container exists for the
   * previous revision. Otherwise it holds everything contained in every instance of that
   * container.
   */
  public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermost, ComposedUUID uuid) {
    Set<MDFObject> result = new HashSet<MDFObject>();
    if (!uuid.isRevisionNullOrRelativeRevision() && !uuid.isRelativeRevision() && uuid.getRevisionAsNumber() > 0) {
      uuid.setRevision(String.valueOf(uuid.getRevisionAsNumber() - 1));
    } else {
      return result;
    }
    String versionID = uuid.getVersionID();

    MContainerType<?> rootContainerByUUID = outermost.getReusableContainerByUUID(versionID);
    if (rootContainerByUUID != null) {
      Collection<?> instances = rootContainerByUUID.mdfGetInstances();
      for (Object object : instances) {
        MContainerInstance<?> instance = (MContainerInstance<?>)object;
        result.addAll(instance.mdfGetContained());
      }
    }

    return result;
  }

  public static Collection<MDFObject> getReusesByUUID(String uuid, MDFOutermostPackage outermostToSearchIn) {
    return getReusesByUUID(uuid, outermostToSearchIn, null);
  }

  /**
   * Container roots use each instance's local reuse sequence, other objects use -1. Without a
   * container type, a root finds nothing. A non-root is looked up directly, or else through
   * containerRootUuid when it is given.
   */
  public static Collection<MDFObject> getReusesByUUID(String uuid, MDFOutermostPackage outermostToSearchIn, String containerRootUuid) {
    Collection<MDFObject> result = new HashSet<>();
    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
    String versionID = composedUUID.getVersionID();
    MContainerType<?> rootContainerByUUID = outermostToSearchIn.getReusableContainerByUUID(versionID);
    boolean isContainerRoot = composedUUID.isRoot();

    if (rootContainerByUUID != null) {
      for (MContainerInstance<?> instance : rootContainerByUUID.mdfGetInstances()) {
        int lrs = instance.mdfGetLocalReuseSequence();
        String contextUuid = instance.getUUID();
        composedUUID.setLocalReuseSequence(isContainerRoot ? lrs : -1);
        composedUUID.setContextUUID(contextUuid);

        MDFObject reuse = outermostToSearchIn.getElementByUUID(composedUUID.toString());

        if (reuse != null) {
          result.add(reuse);
        }
      }
    } else if (!isContainerRoot) {
      MDFObject nvoByUuid = outermostToSearchIn.getElementByUUID(uuid);
      if (nvoByUuid != null) {
        return getReUsesOfObject(nvoByUuid, true, false, false, MDFObject.class);
      } else if (containerRootUuid != null) {
        ComposedUUID rootVersionId = ComposedUUIDParser.parseComposedUUID(containerRootUuid);
        result = outermostToSearchIn.getReusesByUUID(rootVersionId.getVersionID(), versionID);
      }
    }
    return result;
  }

  /**
   * @return any reuse in the current version context from the same rootVersion context denoted by given UUID
   */
  public static MDFObject getAnyReuseByRootUUID(String uuid, MDFOutermostPackage outermost, boolean allowSameUUID) {
    // Returns the first instance root. Unless allowSameUUID is set, a root with the given UUID is
    // skipped. Returns null when no container type exists.
    MContainerType<?> rootContainerByUUID = outermost.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(uuid));

    if (rootContainerByUUID != null) {
      for (MContainerInstance<?> instance : rootContainerByUUID.mdfGetInstances()) {
        MDFObject reuse = instance.mdfGetRoot();
        if (reuse != null && (allowSameUUID || !Objects.equals(uuid, reuse.getUUID()))) {
          return reuse;
        }
      }
    }
    return null;
  }

  /**
   * @return false if given mdf-object is not checked out.
   * @deprecated use {@code check of implemented interface directly }
   */
  @Deprecated
  public static boolean isCheckedOut(ICheckoutable object) {
    return object.isCheckedout();
  }

  /**
   * @return true if given mdf-object is not checked out.
   * @deprecated use {@code check of implemented interface directly }
   */
  @Deprecated
  public static boolean isCheckedIn(ICheckoutable object) {
    return !isCheckedOut(object);
  }

  public static boolean isNewObject(RefObject object) {
    return isNewObject(object.getXMIID());
  }
}
