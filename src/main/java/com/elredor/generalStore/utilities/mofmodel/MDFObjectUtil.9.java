package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainer;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.Generifier;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.vector.annotations.obfuscation.Keep;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.Import;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFBaseObject;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.IStructuredSyncCloneExtension;
import vi.mdf.nodsl.modeling.datatypes.IMDFPrimitiveType;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.checkout.CheckoutBranchNameProviderServiceLocator;

/**
 * 
 * This class contains some helper methods relating to the MDF model.
 *
 */

@Keep
public class MDFObjectUtil {
   /**
    * Filters all elements of the given type.
    * 
    * @param <T>
    *           the generic type
    * @param sourceCollection
    *           the source collection
    * @param typeClass
    *           The class type to filter.
    * @return The collection containing only the elements of the given type.
    * @deprecated use {@link #filterCollectionOnType(Collection, Class[])}
    *             instead
    */
   @Deprecated
   @SuppressWarnings("unchecked")
   public static <T extends RefObject> List<T> filterCollectionOnType(Collection<? extends RefObject> sourceCollection,
         Class<? extends RefObject> typeClass) {
      // The single type is wrapped in an array so the array variant does the filtering.
      return filterCollectionOnType(sourceCollection, new Class[] { typeClass });
   }

   /**
    * Filters all elements of one of the given types.
    * 
    * @param <T>
    *           the generic type
    * @param sourceCollection
    *           the source collection
    * @param typeClasses
    *           the types that shall be filtered.
    * @return The collection containing only the elements of one of the given
    *         types.
    */
   @SuppressWarnings("unchecked")
   public static <T extends RefObject> List<T> filterCollectionOnType(Collection<? extends RefObject> sourceCollection,
         Class<?>[] typeClasses) {
      List<T> filtered = new ArrayList<>();
      addContentsOfType(sourceCollection, typeClasses, filtered);

      return filtered;
   }

   /**
    * Returns a mdf class in an MDFOutermostPackage. <br>
    * Hint: The mofClass needs to be a member of metamodel contained in this
    * MDFOutermostPackage.
    * 
    * @param outermost
    *           The MDFOutermostPackage to obtain the MDFClass from.
    * @param mofClass
    *           The Classifier (MofClass/Association) to obtain MDFClass for.
    * @return the associated MDFClass, or null if there is none
    */
   @SuppressWarnings("unchecked")
   public static MDFClass<?> getMDFClass(MDFOutermostPackage outermost, Classifier mofClass) {
      Class<? extends MDFClass<?>> classClass = outermost.getXMIReader()
            .getClassClass(getNsURI(mofClass), mofClass.getName());
      MDFBaseObject metaObject = outermost.getMetaObject(classClass);
      // A meta object that is not an MDFClass is reported as null, not as an exception.
      if (metaObject instanceof MDFClass<?>) {
         return (MDFClass<?>) metaObject;
      } else {
         // TODO: helpful exception or log?
         return null;
      }

   }

   /**
    * Returns a mdf class in an MDFOutermostPackage.
    * 
    * @param <T>
    *           the generic type
    * @param interfaceType
    *           the interfaceType to obtain the MDFClass from.
    * @param repository
    *           The MDFOutermostPackage to obtain the MDFClass from.
    * @return the associated MDFClass
    * @deprecated use {@link MDFOutermostPackage#getMetaObjectProxyFromInterface(Class)} instead
    */
   @Deprecated
   public static <T extends MDFObject> MDFClass<T> getMDFClass(MDFOutermostPackage repository,
         Class<T> interfaceType) {
      return repository.getMetaObjectProxyFromInterface(interfaceType);
   }

   /**
    * Returns a mdf class in an MDFOutermostPackage. <br>
    * Hint: Contrary to {@link #getMDFClass(MDFOutermostPackage, Class)} this
    * implementation returns null if the class isn't present in the
    * OuterMost.
    * 
    * @param <T>
    *           the generic type
    * @param repository
    *           the {@link MDFOutermostPackage}
    * @param interfaceType
    *           the interfaceType to obtain the MDFClass from.
    * @return the MDF Class
    */
   public static <T extends MDFObject> MDFClass<T> getMDFClassSafe(MDFOutermostPackage repository,
         Class<? extends MDFClass<T>> interfaceType) {

      // Returns null instead of failing when the outermost package lacks the class.
      if (!isClassInOutermost(repository, interfaceType)) {
         return null;
      }
      return (MDFClass<T>) repository.getMetaObjectProxy(interfaceType);
   }

   /**
    * Returns the MDFObject's MDFOutermostPackage.
    * 
    * @param someRefObject
    *           -
    * @return The assigned MDFOutermostPackage.
    */
   public static MDFOutermostPackage getRepository(RefObject someRefObject) {

      // The cast fails with a ClassCastException for a RefObject that is not an MDFObject.
      MDFObject mdfObject = (MDFObject) someRefObject;
      return mdfObject.mdfGetOutermostPackage();
   }

   /**
    * Search in the container structure for an similar object. If no similar
    * object is found, <code>null</code> is returned.
    * 
    * @param container
    *           the root container
    * @param artifactToFind
    *           the artifact to find a similar artifact for
    * @return mdf object to replace
    */
   public static MDFObject findReuseInContainer(MContainer<?> container, MDFObject artifactToFind) {
      // check if something is in our container
      MDFObject mdfObject = container.mdfGetElementByTypeUUID(artifactToFind.mdfGetTypeUUID());
      // Matching is by type UUID only. The container's own elements are searched before its
      // children, depth first, and the first hit wins.
      if (mdfObject != null) {
         return mdfObject;
      }

      // check if something in our child containers
      for (MContainer<?> child : container.mdfGetChildContainer()) {
         // recursive search for artifact
         mdfObject = findReuseInContainer(child, artifactToFind);
         if (mdfObject != null) {
            return mdfObject;
         }
      }

      // artifact not found in current container or sub-containers
      return null;
   }

   /**
    * Returns all attributes of class {@link RichText} for a class name within
    * the Dolibs model.
    *
    * @param className
    *           the name of the Dolibs class, e.g. RequirementsSpecification
    * @return all attributes of type RichText for the given className
    */
   public static Set<Attribute> getAllRichTextAttributes(String className,
         IMDFModelBridge<?, ?, ?> modelBridge) {
      // On a lookup failure the immutable empty set is returned. Otherwise the result is a new
      // HashSet.
      Set<Attribute> result = Collections.emptySet();
      MofClass mofClass = null;
      try {
         mofClass = MDFObjectUtil.getMetaObject(className, modelBridge);
      } catch (Exception e) {
         // Lookup failures are logged and not passed to the caller.
         Log.logExceptionSilent("Couldn't find MofClass for object class name: " + className, e); //$NON-NLS-1$
      }
      if (mofClass != null) {
         result = getAllRichTextAttributes(mofClass);
      }
      return result;
   }

   /**
    * Returns all attributes of class {@link RichText} for the given class.
    *
    * @param mofClass
    *           the mof class to search in
    * @return all attributes of type RichText for the given mofClass
    */
   private static Set<Attribute> getAllRichTextAttributes(MofClass mofClass) {
      Set<Attribute> richTextAttributes = new HashSet<>();
      if (mofClass != null) {
         Set<Attribute> attributes = getAllAttributes(mofClass);
         for (Attribute attribute : attributes) {
            Classifier classifier = attribute.getType();
            // Attributes match by type name only, so any type named RichText counts, whatever
            // package it comes from.
            if ("RichText".equals(classifier.getName())) { //$NON-NLS-1$
               richTextAttributes.add(attribute);
            }
         }
      }
      return richTextAttributes;
   }

   /**
    * Adds a child to a parent.
    * 
    * @param parent
    *           Parent container/node.
    * @param child
    *           Child to be added
    * @param referenceName
    *           Name of the reference that is used to add the child. If its
    *           value is a collection, the child is added to it, otherwise the
    *           child is set as the value.
    * @deprecated Consider using {@link #addChild(MDFObject, MDFObject, MDFRelationInfo)} instead.
    */
   @Deprecated
   @SuppressWarnings("unchecked")
   public static void addChild(MDFObject parent, MDFObject child, String referenceName) {
      Object oldValue = parent.refGetValue(referenceName);
      // A collection value is changed in place, so the parent sees the added child without a set
      // call.
      if (oldValue instanceof Collection<?>) {
         Collection<RefObject> col = (Collection<RefObject>) oldValue;
         col.add(child);
      } else {
         parent.refSetValue(referenceName, child);
      }
   }
   
   /**
    * Adds a child to a parent.
    * 
    * @param parent
    *           Parent container/node.
    * @param child
    *           Child to be added
    * @param relationRole
    *          MDF relation information.
    */
   @Deprecated
   public static void addChild(MDFObject parent, MDFObject child, MDFRelationInfo relationRole) {
      // Structured sync clone extensions are always consulted by this overload.
      addChild(parent, child, relationRole, /*useStructuredSyncCloneExtensions*/ true);
   }
   
   @SuppressWarnings("unchecked")
   public static void addChild(MDFObject parent, MDFObject child, MDFRelationInfo relationRole, boolean useStructuredSyncCloneExtensions) {
      boolean connected = false;
      // Let the structured sync clone extensions connect the child, if it is a clone in structured sync with the parent
      if (useStructuredSyncCloneExtensions && relationRole.isToSourceIsComposite()) {
         IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) parent.mdfGetOutermostPackage();
         for (IStructuredSyncCloneExtension structuredSyncCloneExtension : outermostPackage
               .getStructuredSyncCloneExtensions()) {
            if (structuredSyncCloneExtension.cloneIsInStructuredSync(child, parent)) {
               structuredSyncCloneExtension.connectCloneToStructuredSyncParent(child, MDFObjectUtil.isReUsed(child), parent);
               connected = true;
            }
         }
      }

      // Without a connecting extension, the child is added to the live collection of a many-valued
      // reference or set as the single value.
      if (!connected) {
         String referenceName = relationRole.getName();
         Object oldValue = parent.refGetValue(referenceName);

         if (oldValue instanceof Collection<?>) {
            Collection<MDFObject> col = (Collection<MDFObject>) oldValue;
            col.add(child);
         } else {
            parent.refSetValue(referenceName, child);
         }
      }
   }

   /**
    * Creates a new branch name entry, for the given branchUUID, if there is
    * none yet.
    *
    * @param artifact
    *           the artifact to create a branch name for
    * @param branchUUID
    *           the UUID of the branch
    */
   public static void createBranchName(MDFObject artifact, String branchUUID) {
      // Get the parent node of the artifact
      MDFObject parent = (MDFObject) artifact.refImmediateComposite();

      // Check whether the parent's branch has no branch name entry yet
      if (parent != null && parent.mdfGetOutermostPackage().getBranchName(parent.mdfGetBranch()) == null) {
         /*
          * When the CheckoutBranchNameProviderService is not supporting the branch name template, we can stop here.
          */
         if (!CheckoutBranchNameProviderServiceLocator.getCheckoutBranchNameProviderService()
               .isSupportingBranchNameTemplate(artifact, parent)) {
            // Stops only when the parent's branch has no name yet and the service cannot use a
            // branch name template. With no parent, a name for branchUUID is still calculated.
            return;
         }
      }

      // Determine the already existing branchNode name for the given branchUUID
      String currentBranchName = artifact.mdfGetOutermostPackage().getBranchName(branchUUID);

      // Check if we already got a name for this branch UUID
      if (currentBranchName == null) {
         // Calculate a new branch name
         String branchName = CheckoutBranchNameProviderServiceLocator.getCheckoutBranchNameProviderService()
               .calculateBranchName(artifact, branchUUID);
         // Store the calculated branch name within the outermost package
         artifact.mdfGetOutermostPackage().addBranchUuid2Name(branchUUID, branchName);
      }
   }

   /**
    * Collects the objects that the mdfObject references via association ends
    * tagged as type-of or requires-checkin.
    *
    * @param mdfObject
    *           the current {@link MDFObject}
    * @return set of directly related objects
    */
   public static Set<MDFObject> collectTypeOfInstances(MDFObject mdfObject) {
      Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(mdfObject);
      Set<MDFObject> result = new HashSet<>();
      for (Pair<AssociationEnd, AssociationEnd> ends : associationEnds) {
         AssociationEnd associationEnd = ends.getValue2();
         // Tags are read from the first end of the pair, but the value is read through the name of
         // the second end.
         List<Tag> tags = Generifier.cast(((AssociationEnd) ends.getValue1()).getTag());
         for (Tag tag : tags) {
            String tagId = tag.getTagId();
            if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
               // A removed object contributes nothing, even when its ends carry the tags.
               if (!mdfObject.mdfIsRemoved()) {
                  Object referencedElement = mdfObject.mdfGetValue(associationEnd.getName());
                  if (referencedElement instanceof MDFObject) {
                     result.add((MDFObject) referencedElement);
                     // Once a tagged end has given its value, the remaining tags of that end are
                     // skipped. A value that is neither an object nor a collection, such as null,
                     // lets the loop go on to the next tag.
                     break;
                  } else if (referencedElement instanceof Collection<?>) {
                     Collection<?> referencedElements = (Collection<?>) referencedElement;
                     for (Object object : referencedElements) {
                        if (object instanceof MDFObject) {
                           result.add((MDFObject) object);
                        }
                     }
                     break;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Determines, if the specified {@code mdfObject} has invisible re-uses because of insufficient rights.
    *
    * @param mdfObject
    *           the {@link MDFObject} to check
    * @return {@code true}, if {@code mdfObject} has invisible re-uses
    */
   public static boolean hasInvisibleReuse(MDFObject mdfObject) {
      try {
         MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
         // The check only applies to objects with a UUID when sync containers and rights
         // management are both active. In every other case the result is false.
         if (mdfObject.getUUID() != null && outermostPackage.isSyncContainers()
               && outermostPackage.isRightsManagementActive()) {
            // The flag set by replaceArtifactWithProxy is checked first, so the expensive re-use
            // search only runs when the flag is not set.
            if (((GMDObject) mdfObject).hasInvisibleReuse()) {
               return true;
            }
            // Check for all re-uses, if the user has at least read access on them
            final Set<MDFObject> reUsesOfObject;
            // Re-uses the user cannot read would otherwise be hidden from the search. The block
            // closes before the read-access checks below, so those checks run with rights
            // enforcement restored.
            try (MDFAutoCloseable as = ((IInternalMDFOutermostPackage) outermostPackage).execWithAuthorityManagementDisabled()) {
               reUsesOfObject = getReUsesOfObject(mdfObject, false, false, false, MDFObject.class);
            }
            for (MDFObject reUse : reUsesOfObject) {
               if (!reUse.hasReadAccess()) {
                  return true;
               }
            }
         }

         return false;
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   /**
    * convert the given date to bytevector <code>byte[5]</code>.
    *
    * @param date
    *           The date to convert.
    * @return The byte vector.
    */
   public static byte[] getByteFromDate(Date date) {
      if (date == null) {
         // A null date is encoded as five zero bytes, which getDateFromByte decodes back to null.
         return new byte[5];
      } else {
         long longDate = date.getTime() / 1000;
         // Only seconds from 0 to 0xFFFFFFFFFF fit into five bytes. Dates before the epoch give a
         // negative value and are rejected here, as are dates past the forty-bit limit.
         if (longDate < 0 || longDate > 0xFFFFFFFFFFL) {
            throw new RuntimeException();
         }
         // Packs the seconds since the epoch into five big-endian bytes, forty bits in all;
         // milliseconds are dropped. Example: 1500 ms gives 1 s, encoded as {0, 0, 0, 0, 1}.
         // getDateFromByte reverses this layout.
         return new byte[] { (byte) (longDate >>> 32), (byte) (longDate >>> 24), (byte) (longDate >>> 16),
               (byte) (longDate >>> 8), (byte) (longDate) };
      }
   }

   /**
    * This method strips the milliseconds of the provided date.
    *
    * @param date
    *           The date that is to be stripped.
    * @return THE result that represents the cleaned dated. No validation
    *         whatsoever is done on the resulting value.
    */
   public static Date stripMillisFromDate(Date date) {
      // Integer division truncates toward zero. Example: 1999 ms gives 1000 ms. For dates before
      // the epoch this rounds up toward the epoch instead of down.
      return new Date((date.getTime() / 1000) * 1000);
   }

   /**
    * Returns a date from the given byte vectors.
    *
    * @param date1
    *           the first.
    * @param date2
    *           the second.
    * @param date3
    *           the third.
    * @param date4
    *           the fourth.
    * @param date5
    *           the fifth.
    * @return The date from the given bytecode.
    */
   public static Date getDateFromByte(byte date1, byte date2, byte date3, byte date4, byte date5) {
      // Masking with 0xFFL stops sign extension: the byte -1 becomes 255, not a long with all bits
      // set. The shifts rebuild the big-endian layout written by getByteFromDate.
      long longDate = (0xFFL & date1) << 32;
      longDate |= (0xFFL & date2) << 24;
      longDate |= (0xFFL & date3) << 16;
      longDate |= (0xFFL & date4) << 8;
      longDate |= (0xFFL & date5);
      // Zero seconds is read as "no date". A date within the first second of the epoch was encoded
      // the same way, so it also comes back as null.
      if (longDate == 0) {
         return null;
      } else {
         return new Date(longDate * 1000);
      }
   }

   public static String getNsURI(MDFObject mdfObject) {
      MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
      // Without namespace support the result is always null. With support, a missing nsURI is an
      // error, not a null.
      if (outermostPackage.hasNamespaceSupport()) {
         String nsURI = mdfObject.refImmediatePackage().getNsURI();
         if (nsURI != null) {
            return nsURI;
         }
         throw new MDFRuntimeException(
               "The nsURI is not set in the metamodel for " + mdfObject.getClass().getCanonicalName());
      }
      return null;
   }

   public static String getNsURI(Class<? extends MDFObject> interfaceClass, MDFOutermostPackage outermost) {
      if (outermost.hasNamespaceSupport()) {
         MDFClass<?> metaObject = getMDFClass(outermost, interfaceClass);
         String nsURI = metaObject.refImmediatePackage().getNsURI();
         if (nsURI != null) {
            return nsURI;
         }
         throw new MDFRuntimeException(
               "The nsURI is not set in the metamodel for " + interfaceClass.getCanonicalName());
      }
      return null;
   }

   /**
    * Returns the dot-separated names of the enclosing namespaces of a
    * RefObject, ending with its own name. The outermost namespace is not
    * included.
    *
    * @param refObject
    *           to get the mof package path of
    * @return the mof package path, or null if the object is no
    *         {@link Namespace} or has no parent namespace
    */
   public static String getMofPackagePath(RefObject refObject) {
      String path = refObject.refGetElementName();
      if (refObject instanceof Namespace) {
         Namespace container = getNamespaceParent((Namespace) refObject);
         // With no parent namespace the result is null, so the outermost namespace never appears
         // in the path.
         if (container == null) {

            return null;
         }
         String mofPackagePath = getMofPackagePath(container);
         // The parent is the outermost namespace, so the path starts with this object's own name.
         // Example: outermost P containing Q containing C gives "Q.C".
         if (mofPackagePath == null) {
            return path;
         }
         return mofPackagePath + "." + path; //$NON-NLS-1$
      }
      // Objects that are not namespaces have no package path.
      return null;
   }

   public static Namespace getNamespaceParent(Namespace namespace) {
      Namespace parent = namespace.getContainer();

      // without a container, use the container of a single import
      if (parent == null) {
         Collection<?> importer = namespace.getImporter();
         // The importer's container is used only when there is exactly one importer. With none or
         // several, the result stays null.
         if (importer.size() == 1) {
            parent = ((Import) importer.iterator().next()).getContainer();
         }
      }
      return parent;
   }

   public static String getNsURI(Classifier mofClass) {
      Namespace container = mofClass.getContainer();
      // Only a classifier directly inside a MofPackage has an nsURI. Any other container gives
      // null.
      if (container instanceof MofPackage) {
         MofPackage pack = (MofPackage) container;
         return pack.getNsURI();
      }
      return null;
   }

   /**
    * Returns the qualified name of the given class as known by the XMI reader
    * of the outermost package.
    *
    * @param mofClass
    *           the class
    * @param outermost
    *           the outermost package
    * @return the qualified name
    */
   public static String getQualifiedName(Classifier mofClass, MDFOutermostPackage outermost) {
      return outermost.getXMIReader().getQualifiedName(getNsURI(mofClass), mofClass.getName());
   }

   /**
    * Returns class type name in correct format regarding the package
    * representation.
    * 
    * @param outermostPackage
    *           - the outermost package of the class.
    * @param currentClassTypeName
    *           - current class type name as part of the relation info type.
    * @param nsURI
    *           - the name space URI.
    * @return correct type name.
    */
   public static String getCorrectClassTypeName(MDFOutermostPackage outermostPackage, String currentClassTypeName,
         String nsURI) {
      // prevent NullPointer in currentClassTypeName.contains
      if (currentClassTypeName == null) {
         // A null name yields null before any string operation on it.
         return null;
      }
      if (outermostPackage.hasNamespaceSupport()) {
         // With this namespace, a name without a dot falls through to the last line, which returns
         // it unchanged.
         if (nsURI == null || "omg.org/UML/1.4".equals(nsURI)) {
            if (currentClassTypeName.contains(".")) { //$NON-NLS-1$
               String resultingName = currentClassTypeName;
               // lower-case the package path if the name starts with an upper-case letter
               if (Character.isUpperCase(currentClassTypeName.charAt(0))) {
                  String className = currentClassTypeName
                        .substring(currentClassTypeName.lastIndexOf(46) + 1);
                  String pathName = currentClassTypeName.substring(0, currentClassTypeName.lastIndexOf(46) + 1);
                  pathName = pathName.toLowerCase();
                  resultingName = pathName + className;
               }

               // remove the meta model java package prefix
               if (resultingName.startsWith(outermostPackage.mdfGetMetaModelJavaPkgPrefix())) {
                  resultingName = resultingName
                        .replaceFirst(outermostPackage.mdfGetMetaModelJavaPkgPrefix() + ".", //$NON-NLS-1$
                              "");
                  // index of the last 'dot' in resultingName
                  int lastDot = resultingName.lastIndexOf(46);
                  // substring of resultingName from 0 to lastDot+1
                  String path = resultingName.substring(0, lastDot + 1);

                  // After the prefix is removed, the first character of the simple name is dropped
                  // as well. Example: "a.b.XName" becomes "a.b.Name".
                  resultingName = path + (resultingName.substring(lastDot + 2));
               }
               return resultingName;
            }
         } else {
            // For any other namespace the XMI reader qualifies the simple name, the text after the
            // last dot.
            return outermostPackage.getXMIReader().getQualifiedName(nsURI,
                  currentClassTypeName.substring(currentClassTypeName.lastIndexOf('.') + 1));
         }
      }
      // Without namespace support, only the simple name is kept. Example: "a.b.C" becomes "C". A
      // name without a dot is returned whole, because lastIndexOf gives -1.
      return currentClassTypeName.substring(currentClassTypeName.lastIndexOf('.') + 1);
   }

   public static MDFRelationInfo getMDFRelationInfo(MDFObject mdfObject, String roleName) {
      MDFClass<?> mdfClass = mdfObject.mdfGetClass();
      return getMDFRelationInfo(mdfClass, roleName);
   }

   /**
    * Returns the MDFRelationInfo for two MDFObjects with a relation between
    * them.
    * 
    * @param mdfObject1
    *           MDFObject one.
    * @param mdfObject2
    *           MDFObject two.
    * @return MDFRelationInfo or null if no relation info is found.
    */
   public static MDFRelationInfo getMDFRelationInfoForRelation(MDFObject mdfObject1, MDFObject mdfObject2) {
      for (Iterator<MDFReference> iter = mdfObject1.mdfReferences(MDFReferenceIteratorKind.ALL_ENUM_SET)
            .iterator(); iter.hasNext();) {
         MDFReference childReference = iter.next();
         for (Iterator<MDFObject> i = childReference.iterator(); i.hasNext();) {
            MDFObject child = i.next();
            // Objects are compared by identity. The relation info of the first reference holding
            // mdfObject2 is returned.
            if (child == mdfObject2) {
               return childReference.getRelationInfo();
            }
         }
      }
      return null;
   }

   /**
    * Determines relationinfo. <br>
    * <b>Note:</b> If roleName contains package name, the package name <b>will
    * be ignored!</b>. You can add a package name in order to be more explicit.
    * 
    * @param mdfClass
    *           class to be searched in
    * @param roleName
    *           name of the relation info to search
    * @return the relation info
    */
   public static MDFRelationInfo getMDFRelationInfo(MDFClass<?> mdfClass, String roleName) {
      int indexOf = roleName.lastIndexOf('.');
      // The test is greater than zero, so a role name starting with a dot is passed on unchanged.
      // Example: "pkg.role" becomes "role".
      if (indexOf > 0) {
         roleName = roleName.substring(indexOf + 1);
      }
      return mdfClass.mdfGetRelationInfo(roleName);
   }

   public static MDFRelationInfo getMDFRelationInfo(Classifier mofClass, String roleName,
         MDFOutermostPackage outermost) {
      MDFClass<?> mdfClass = getMDFClass(outermost, mofClass);
      return getMDFRelationInfo(mdfClass, roleName);
   }

   public static MDFRelationInfo getMDFRelationInfo(Class<? extends MDFObject> interfaceName, String roleName,
         MDFOutermostPackage outermost) {
      MDFClass<?> mdfClass = getMDFClass(outermost, interfaceName);
      return getMDFRelationInfo(mdfClass, roleName);
   }

   /**
    * Replace the given artifact with the given proxy object in all objects
    * referencing it.
    * 
    * @param mdfObject
    *           the artifact to replace by the proxy object
    * @param replacingProxy
    *           mdf object that replaces the artifact, this object isn't
    *           modified in any way during the replacement
    * @param boundary
    *           collects the objects in which the artifact was replaced, may be
    *           <code>null</code>
    */
   public static void replaceArtifactWithProxy(MDFObject mdfObject, AbstractMDFObjectProxy replacingProxy,
         Collection<MDFObject> boundary) {
      // Only a no-read-access proxy marks the re-uses as invisible. hasInvisibleReuse relies on
      // this flag through GMDObject.hasInvisibleReuse.
      if (replacingProxy instanceof MDFNoReadAccessProxy) {
         Set<MDFObject> reUsesOfObject = getReUsesOfObject(mdfObject, false, false);
         for (MDFObject reuse : reUsesOfObject) {
            // mark the re-use as an invisible re-use
            GMDObject lallMDFObject = (GMDObject) reuse;
            lallMDFObject.setInvisibleReuse(true);
         }
      }
      // Replace artifact by proxy in all referenced objects
      Iterable<MDFReference> mdfReferences = mdfObject.mdfReferences(MDFReferenceIteratorKind.ALL, false);
      for (MDFReference mdfReference : mdfReferences) {
         String oppositeRoleName = mdfReference.getOppositeRoleName();
         // collect all targets first, as they are modified during the replacement
         Collection<MDFObject> targets = new ArrayList<>();
         // Targets are copied first because replacing the artifact in a target changes the
         // reference being iterated. Iterating it directly could skip entries or fail.
         mdfReference.forEach(targets::add);
         for (MDFObject target : targets) {
            if (target.isScheduledForRemove()) {
               continue;
            }
            // The reference is read from the target's side, so the opposite role name is used.
            // replaceMDFObjectByProxy skips the artifact itself and targets scheduled for removal.
            replaceMDFObjectByProxy(target, oppositeRoleName, mdfObject, replacingProxy);

            if (boundary != null) {
               boundary.add(target);
            }
         }
      }
   }

   /**
    * Replaces a single opposite MDFObject in one given reference of another
    * MDFObject by an implementation of {@link AbstractMDFObjectProxy}.
    * 
    * @param oppositeArtifact
    *           object identifying which of possibly multiple objects
    *           associated to the opposite relation should be replaced
    * @param shortRoleName
    *           role name of the reference that leads from the opposite object
    *           to the object that will be replaced
    * @param artifactToReplace
    *           MDFObject that will be replaced, will be checked for identity
    *           against the object of the opposite relation
    * @param replacingProxy
    *           mdf object that replaces the artifact, this object isn't
    *           modified in any way during the replacement
    */
   @SuppressWarnings("unchecked")
   private static void replaceMDFObjectByProxy(MDFObject oppositeArtifact, String shortRoleName,
         MDFObject artifactToReplace, AbstractMDFObjectProxy replacingProxy) {
      // skip self references
      if (artifactToReplace == oppositeArtifact) {
         return;
      }
      if (oppositeArtifact.isScheduledForRemove()) {
         return;
      }

      Object mdfGetValue = oppositeArtifact.mdfGetValue(shortRoleName);

      // A single-valued reference is overwritten without checking that it still holds
      // artifactToReplace.
      if (mdfGetValue instanceof MDFObject) {
         // single-valued reference: replace the value directly
         oppositeArtifact.mdfSetValue(shortRoleName, replacingProxy);
      } else if (mdfGetValue instanceof List) {
         List<Object> list = (List<Object>) mdfGetValue;

         // Only the last occurrence of the artifact in the list is replaced.
         int indexOf = list.lastIndexOf(artifactToReplace);

         // The artifact may already have been replaced through another reference to the same list.
         // If a proxy with the same xmi id is present, there is nothing left to do.
         if (indexOf < 0) {
            if (proxyAlreadyPresent(list, replacingProxy)) {
               return;
            }
         }

         // log, if the object to be replaced is missing in the List
         logMissingArtifactInListIfNecessary(indexOf, oppositeArtifact, artifactToReplace, shortRoleName);

         // replace artifact in the list by the proxy
         list.remove(indexOf);
         // Removing and inserting at the same index keeps the proxy at the artifact's position,
         // which matters for ordered relations.
         list.add(indexOf, replacingProxy);
      }
   }

   /**
    * Starting from the beginning of list and iterating through it, check if the
    * given {@link AbstractMDFObjectProxy} is contained in it. The proxy is
    * identified by its xmi id.
    * 
    * @param list
    *           iterated through to retrieve all proxy objects it contains
    * @param replacingProxy
    *           checked against the list's contents
    * @return <true> if the parameter is contained in the list, false if not
    */
   private static boolean proxyAlreadyPresent(List<Object> list, AbstractMDFObjectProxy replacingProxy) {
      for (Object listEntry : list) {
         if (listEntry instanceof AbstractMDFObjectProxy) {
            String xmiid = ((AbstractMDFObjectProxy) listEntry).getXmiid();
            // Objects.equals also counts two null xmi ids as a match.
            if (Objects.equals(xmiid, replacingProxy.getXmiid())) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns the string value of a value object field. Dates, locales and
    * primitive types are converted by their dedicated conversions.
    * 
    * @param object
    *           -
    * @return String representation
    */
   public static String getStringValue(Object object) {
      if (object == null) {
         return null;
      }
      // The checks run in order: Date, then Locale, then primitive types, and toString for
      // anything else.
      if (Date.class.isInstance(object)) {
         return convertToString((Date) object);
      }

      if (Locale.class.isInstance(object)) {
         return convertToString((Locale) object);
      }
      if (IMDFPrimitiveType.class.isInstance(object)) {
         return ((IMDFPrimitiveType) object).convertToString();
      }

      return object.toString();
   }

   /**
    * Converts a {@link String} into a {@link Locale}. The format is the
    * {@link Locale#toLanguageTag()} syntax. Special case: a null value is
    * converted to a null object.
    * 
    * @param locale
    *           the string
    * @return null for a null value, else the converted locale
    */
   public static Locale convertToLocale(String locale) {
      if (locale == null) {
         return null;
      }
      return Locale.forLanguageTag(locale);
   }

   /**
    * Converts a {@link Locale} into a {@link String}. The format is of the
    * {@link Locale#toLanguageTag()} syntax. In case the parameter is
    * <code>null</code> the result is also <code>null</code>.
    * 
    * @param locale
    *           the Locale to convert
    * @return the String representation
    */
   public static String convertToString(Locale locale) {
      if (locale == null) {
         return null;
      }
      return locale.toLanguageTag();
   }

   /**
    * Check whether relation is an ordered relation.
    * 
    * @param source
    *           the start point of the relation
    * @param relationName
    *           the relation name
    * @return true for an ordered relation
    */
   public static boolean isRelationOrdered(MDFObject source, String relationName) {
      MDFClass<?> mdfClass = source.mdfGetClass();
      return isRelationOrdered(mdfClass, relationName);
   }

   /**
    * Check whether relation is an ordered relation.
    * 
    * @param mdfClass
    *           the MDF Class
    * @param relationName
    *           the relation name
    * @return true for an ordered relation
    */
   public static boolean isRelationOrdered(MDFClass<?> mdfClass, String relationName) {
      MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo(relationName);
      // True only for relations that are composite toward the source and whose order is relevant.
      // Other ordered relations give false.
      return (relationInfo.isToSourceIsComposite() && relationInfo.isRelationOrderedAndIsOrderRelevant());
   }

}
