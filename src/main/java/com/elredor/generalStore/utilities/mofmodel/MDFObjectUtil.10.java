package com.elredor.generalStore.utilities.mofmodel;
import aquintos.log.Log;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.consistencychecks.IConsistencyCheckService;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.Triple;
import aquintos.utilities.service.MandatoryOSGiServiceUse;
import aquintos.utilities.service.OSGiServiceUse;
import aquintos.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.utilities.IAdditionalModelConstrain;
import com.vector.annotations.obfuscation.Keep;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.proxies.IMDFObjectProxyBuilder;
import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

@Keep
public class MDFObjectUtil {

    public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit thisReuseUnit, MDFReuseUnit otherReuseUnit) {
        if (thisReuseUnit == otherReuseUnit) {
            return thisReuseUnit;
        }
        MDFReuseUnit commonParent = null;
        Set<MDFReuseUnit> thisParents = getParentReuseUnits(thisReuseUnit);
        // walk up the reuse unit chain of the other unit until one is shared
        for (MDFObject parentObject = otherReuseUnit; parentObject instanceof MDFReuseUnit; parentObject = parentObject.refImmediateComposite()) {
            if (thisParents.contains(parentObject)) {
                commonParent = (MDFReuseUnit) parentObject;
                break;
            }
        }
        return commonParent;
    }

    public static Set<MDFReuseUnit> getParentReuseUnits(MDFReuseUnit thisReuseUnit) {
        Set<MDFReuseUnit> thisParents = new HashSet<>();
        for (MDFObject parentObject = thisReuseUnit; parentObject instanceof MDFReuseUnit; parentObject = parentObject.refImmediateComposite()) {
            thisParents.add((MDFReuseUnit) parentObject);
        }
        return thisParents;
    }

    public static boolean hasChangedHiddenChildren(MDFObject object, String markerIdentifier) {
        Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
        while (iterator.hasNext()) {
            MDFReference childReference = iterator.next();
            for (MDFObject child : childReference) {
                if (child.mdfGetClass().isPropagateChangeToParent()) {
                    if (((GMDObject) child).hasHiddenChildrenChanged() || child.mdfIsMarkedAsChanged(markerIdentifier)) {
                        return true;
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

    public static void getChangedHiddenChildren(MDFObject object, String markerIdentifier,
            Map<MDFObject, Set<Triple<String, String, MDFObject>>> changedHiddenChildren) {
        Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
        while (iterator.hasNext()) {
            MDFReference childReference = iterator.next();
            for (MDFObject child : childReference) {
                if (child.mdfGetClass().isPropagateChangeToParent()) {
                    if (child.mdfIsMarkedAsChanged(markerIdentifier)) {
                        changedHiddenChildren.putIfAbsent(object, new HashSet<>());
                        changedHiddenChildren.get(object)
                                .add(new Triple<>(childReference.getRoleName(), childReference.getOppositeRoleName(), child));
                    } else {
                        if (((GMDObject) child).hasHiddenChildrenChanged()) {
                            getChangedHiddenChildren(child, markerIdentifier, changedHiddenChildren);
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    public static MDFAttributeInfo getAttributeInfoSafely(MDFObject mdfObject, String attributeName) {
        return getAttributeInfoSafely(mdfObject.mdfGetClass(), attributeName, false);
    }

    public static MDFAttributeInfo getAttributeInfoSafelySilent(MDFClass<?> mdfClass, String attributeName) {
        return getAttributeInfoSafely(mdfClass, attributeName, true);
    }

    public static MDFAttributeInfo getAttributeInfoSafely(MDFClass<?> mdfClass, String attributeName, boolean silent) {
        if (attributeName == null) {
            return null;
        }

        MDFFeatureInfo mdfFeatureInfo = mdfClass.mdfGetFeatureInfoIfFeatureExists(attributeName);
        if (mdfFeatureInfo instanceof MDFAttributeInfo) {
            return (MDFAttributeInfo) mdfFeatureInfo;
        }
        if (!silent) {
            Log.warning("No attribute info for attribute {0} on class {1}", attributeName, mdfClass.mdfGetMofName());
        }
        return null;
    }

    public static Map<AttributeKey, MDFRichText> getMDFRichTextsFromArtifact(MDFObject artifact) {
        Map<AttributeKey, MDFRichText> richTextAttributes = new HashMap<>();
        for (final MDFAttributeInfo attributeInfo : artifact.mdfGetClass().mdfGetAttributeInfos()) {
            if (attributeInfo.getFeatureType() == MDFRichText.class) {
                Object value = ((InternalMDFObject) artifact).mdfGetValueObject(attributeInfo);
                if (value instanceof MDFRichText) {
                    richTextAttributes.put(AttributeKey.getOrCreate(attributeInfo.getName()), (MDFRichText) value);
                } else if (value instanceof IMDFLocalizedRichText) {
                    IMDFLocalizedRichText localizedValue = (IMDFLocalizedRichText) value;
                    for (Locale locale : localizedValue.containedLocales()) {
                        richTextAttributes.put(AttributeKey.getOrCreate(attributeInfo.getName(), locale),
                                (MDFRichText) localizedValue.getValue(locale));
                    }
                }
            }
        }
        return richTextAttributes;
    }

    public static IMultiValueMap<MDFObject, String> getExternalRelations(MDFObject source) {
        MDFOutermostPackage outermostPackage = source.mdfGetOutermostPackage();
        MDFOutermostPackage temporaryOutermostPackage = getTemporaryOutermostPackage(outermostPackage);
        return ExternalRelationsUtil.findOpenAssociationEndsAndExternalRelationsAsSet(outermostPackage, Collections.singletonList(source),
                temporaryOutermostPackage, null);
    }

    public static boolean isAttributeChangeableWithoutLock(MDFClass<?> mdfClass, String attributeName) {
        MDFAttributeInfo attributeInfo = MDFObjectUtil.getAttributeInfoSafely(mdfClass, attributeName, true);
        if (attributeInfo != null && attributeInfo.canBeModifiedWithoutLock()) {
            return true;
        }
        return false;
    }

    public static String shrinkToShortQualifiedRelationName(String longName) {
        int indexLastDot = longName.lastIndexOf('.');
        if (indexLastDot > -1 && Character.isLowerCase(longName.charAt(indexLastDot + 1))) {
            int fromIndex = 0;
            int indexSecontLast = longName.lastIndexOf('.', indexLastDot - 1);
            if (indexSecontLast > -1) {
                fromIndex = indexSecontLast + 1;
            }
            String returnName = longName.substring(fromIndex);
            if (Character.isUpperCase(returnName.charAt(0))) {
                return returnName;
            }
        }
        return null;
    }

    public static void writeModelToStream(MDFOutermostPackage outermostPackage, OutputStream outputStream,
            boolean enabledAuthorityInMofDelta) throws IOException {
        writeModelToStream(Collections.singletonList(outermostPackage), outputStream, enabledAuthorityInMofDelta, true);
    }

    private static void writeModelToStream(List<MDFOutermostPackage> outermostPackages, OutputStream out,
            boolean enabledAuthorityInMofDelta, boolean writeSingle) throws IOException {
        try (ZipOutputStream zipOutputArchive = new ZipOutputStream(new BufferedOutputStream(out))) {
            ZipEntry modelCache = new ZipEntry("model.cache");
            zipOutputArchive.putNextEntry(modelCache);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(zipOutputArchive));
            if(!writeSingle) {
                objectOutputStream.writeInt(outermostPackages.size());
            }
            for (MDFOutermostPackage outermostPackage : outermostPackages) {
                IInternalMDFOutermostPackage outermostImpl = (IInternalMDFOutermostPackage) outermostPackage;
                boolean rightsManagementInitiallyEnabled = outermostImpl.isRightsManagementInitiallyEnabled();
                outermostImpl.setRightsManagementInitiallyEnabled(enabledAuthorityInMofDelta);
                try {
                    try (MDFAutoCloseable autoCloseable1 = enabledAuthorityInMofDelta ? outermostImpl.execWithAuthorityManagementEnabled()
                            : null) {
                        try (MDFAutoCloseable autoCloseable2 = enabledAuthorityInMofDelta
                                ? outermostImpl.execWithVisibleObjectsFilter()
                                : null) {
                            outermostImpl.writeModel(objectOutputStream, new SerializationConfiguration(null, false));
                        }
                    }
                } finally {
                    outermostImpl.setRightsManagementInitiallyEnabled(rightsManagementInitiallyEnabled);
                }
            }
            objectOutputStream.flush();
            zipOutputArchive.closeEntry();
        }
    }

    public static IStatus readModelFromStream(MDFOutermostPackage outermostPackage, InputStream inputStream,
            IProgressMonitor monitor) throws MDFIncorrectSerializationException {
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            zipInputStream.getNextEntry();
            ObjectInputStream objectInputStream = new ObjectInputStream(zipInputStream);
            ((IInternalMDFOutermostPackage) outermostPackage).readModel(objectInputStream, new DefaultSerializedModelInfoChecker(),
                    new SerializationConfiguration(), monitor);

            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                File richTextWorkspaceDirectory = outermostPackage.getRichTextWorkspaceDirectory();
                if (!richTextWorkspaceDirectory.exists()) {
                    Files.createDirectories(richTextWorkspaceDirectory.toPath());
                }
                File entryFile = new File(outermostPackage.getRichTextWorkspaceDirectory(), entry.getName());
                // skip entries whose names would leave the rich text directory
                if (!entryFile.toPath().toAbsolutePath().normalize()
                        .startsWith(richTextWorkspaceDirectory.toPath().toAbsolutePath().normalize())) {
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(entryFile); BufferedOutputStream bos = new BufferedOutputStream(out)) {
                    int len = 0;
                    byte[] buffer = new byte[2048];
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.logException("Error restoring DeltaMof ModelCache", e, new Object[] {});
            return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", e.getMessage(), e);
        }
        return Status.OK_STATUS;
    }

    public static IStatus checkModelConsistency(MDFOutermostPackage outermost) {
        try (final OSGiServiceUse<IConsistencyCheckService> serviceUse = new MandatoryOSGiServiceUse<>(MDFObjectUtil.class,
                IConsistencyCheckService.class, null)) {
            final IConsistencyCheckService service = serviceUse.getService();
            return service.checkConsistency(outermost);
        } catch (final Exception ex) {
            return ResultStatus.createError(ex);
        }
    }

    public static MDFObject clone(ICloneEnvironment environment, MDFObject source) {
        if (environment instanceof CloneEnvironment) {
            if (((CloneEnvironment) environment)._preserveElementUUIDs) {
                List<MDFObject> cloneForReusage = cloneForReusage((((CloneEnvironment) environment)._destinationOutermostPackage),
                        Collections.singletonList(source), (CloneEnvironment) environment);
                if (!cloneForReusage.isEmpty()) {
                    return cloneForReusage.get(0);
                }
                return null;
            }
            return ((InternalMDFObject) source).mdfClone(environment).getClone();
        } else {
            throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentExceptionCloneEnvironment", //$NON-NLS-1$
                    environment, CloneEnvironment.class.getSimpleName()));
        }
    }

    public static ICloneEnvironment getDefaultCloneEnvironment(MDFOutermostPackage outermostPackage, boolean reuse) {
        if (reuse) {
            return CloneEnvironment.reuse(outermostPackage);
        }
        return CloneEnvironment.copy(outermostPackage);
    }

    public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects) {
        return getChildrenRecursiveWithPathToParents(mdfObjects, null);
    }

    public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
            IAdditionalModelConstrain filter) {
        return getChildrenRecursiveWithPathToParents(mdfObjects, filter, true);
    }

    private static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
            IAdditionalModelConstrain filter, boolean addChildrenIfConstainWasValid) {
        for (MDFObject mdfObject : mdfObjects) {
            mdfObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(mdfObject);
        }
        Set<MDFObject> parentsAndChildren = new HashSet<MDFObject>();
        getChildrenRecursiveWithPathToParents(mdfObjects, filter, parentsAndChildren, addChildrenIfConstainWasValid);
        return parentsAndChildren;
    }

    private static void getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects, IAdditionalModelConstrain filter,
            Set<MDFObject> parentsAndChildren, boolean addChildrenIfConstainWasValid) {
        for (MDFObject mdfObject : mdfObjects) {
            if (filter == null || filter.isConstrainActive(mdfObject)) {
                parentsAndChildren.add(mdfObject);
                MDFObject parent = mdfObject.refImmediateComposite();
                while (parent != null) {
                    parentsAndChildren.add(parent);
                    parent = parent.refImmediateComposite();
                }
                if (addChildrenIfConstainWasValid) {
                    MDFObjectUtil.getAllChildrenRecursive(mdfObject, parentsAndChildren);
                    continue;
                }
            }
            Set<MDFObject> children = mdfObject.mdfGetElementContents();
            getChildrenRecursiveWithPathToParents(children, filter, parentsAndChildren, addChildrenIfConstainWasValid);
        }
    }

    public static boolean isRelationExisting(MDFObject mdfObject, String relationName) {
        try {
            if (mdfObject.mdfGetClass().mdfGetRelationInfo(relationName) != null) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static void deleteCompositeChildren(MDFObject parent, Collection<? extends MDFObject> toDelete, String relationName) {
        if (toDelete == null || toDelete.isEmpty()) {
            return;
        }
        if (parent != null) {
            HashSet<? extends MDFObject> toDeleteSet = new HashSet<>(toDelete);
            Collection<MDFObject> collection = (Collection<MDFObject>) parent.mdfGetValue(relationName);
            for (Iterator<? extends MDFObject> iterator = collection.iterator(); iterator.hasNext();) {
                MDFObject deltaElement = iterator.next();
                if (toDeleteSet.contains(deltaElement)) {
                    iterator.remove();
                }
            }
        }
        for (MDFObject deltaElement : toDelete) {
            deltaElement.mdfDeleteInContext();
        }
    }

    public static boolean isDistributedVolatile(MDFObject mdfObject, String attributeName) {
        return isDistributedVolatile(mdfObject.mdfGetClass(), attributeName);
    }

    private static boolean isDistributedVolatile(MDFClass<? extends MDFObject> mdfClass, String attributeName) {
        MDFFeatureInfo featureInfo = mdfClass.mdfGetFeatureInfoIfFeatureExists(attributeName);
        if (featureInfo instanceof MDFAttributeInfo) {
            return ((MDFAttributeInfo) featureInfo).isDistributedVolatile();
        }
        return false;
    }

    public static MDFOutermostPackage clonePartialModel(Collection<MDFObject> roots, MDFOutermostPackage target,
            IMDFObjectProxyBuilder proxyBuilder) {
        return clonePartialModel(roots, target, proxyBuilder, mdfObject -> true);
    }

}
