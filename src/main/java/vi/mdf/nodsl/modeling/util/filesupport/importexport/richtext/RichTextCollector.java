package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import aquintos.log.Log;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.richtext.StorableRichText;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.Ref;
import aquintos.utilities.string.StringUtil;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Collects rich texts from MDFObjects for different scenarios.
 */
public class RichTextCollector
{
   /** Validate rich text objects eligible for download.
    *
    * Following conditions need to be validated:
    *  - rich text has non-null, non-empty and committed fileId.
    *  - rich text has non-empty uuid.
    *  - rich text object it self is not null.
    *  - rich text content is empty.
    */
   private static final class DownloadCandidatesValidator implements BiPredicate<String, MDFRichText>
   {
      // outermost package to be used for accessing database layer for reporting the result to the user.
      private MDFOutermostPackage _outermostPackage;
      private Map<String, Set<Pair<AttributeKey, MDFObject>>> _richTextNameAndOwners;

      private DownloadCandidatesValidator(MDFOutermostPackage outermostPackage,
            Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners)
      {
         this._outermostPackage = outermostPackage;
         this._richTextNameAndOwners = richTextNameAndOwners;
      }

      @Override
      public boolean test(String richTextUuid, MDFRichText richText)
      {
         if (StringUtil.isNullOrEmpty(richTextUuid))
         {
            Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidUuid")); //$NON-NLS-1$
            return false;
         }

         if (richText == null)
         {
            Log.warning(Messages.getString("FileExportImport.waring.richTextInvalid")); //$NON-NLS-1$
            return false;
         }

         boolean isContentEmpty = richText.getAllRichTextContent(false).isEmpty();
         if (isContentEmpty
               && // If the rich text has no content(this means that it might be a file-based rich text) and has no valid fileId, log as invalid
               (richText.getFileId() == null || richText.getFileId().isEmpty()
                     || richText.getFileId().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX) || richText
                     .getFileId().startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)))
         {
            InvalidFileIdLogger.logInvalidFileId(_outermostPackage, _richTextNameAndOwners, richTextUuid,
                  richText.getFileId());
            return false;
         }

         return isContentEmpty;
      }
   }

   private static final class InvalidFileIdLogger
   {
      private static void logInvalidFileId(MDFOutermostPackage outermostPackage,
            Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners, String richTextUUID,
            String richTextFileId)
      {
         // log only for logins of type 1
         if (outermostPackage.getDB() == null || outermostPackage.getDB().getLoginInfo() == null
               || outermostPackage.getDB().getLoginInfo().getType() != 1)
         {
            return;
         }

         Set<Pair<AttributeKey, MDFObject>> attrNameAndOwners = richTextNameAndOwners.get(richTextUUID);
         if (attrNameAndOwners == null)
         {
            return;
         }

         Ref<Integer> refCounter = new Ref<Integer>(0);
         attrNameAndOwners.stream().filter(pair -> pair != null && pair.getValue2() != null).forEach(pair -> {
            MDFObject mdfObject = pair.getValue2();
            int counter = refCounter.getValue();
            if (counter == 0)
            {
               Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidFileId", richTextFileId)); //$NON-NLS-1$
            }
            counter++;
            Log.warning(MessageFormat.format("UUID: {0}", mdfObject.mdfGetUUID())); //$NON-NLS-1$

            refCounter.setValue(counter);
         });

         if (refCounter.getValue() > 0)
         {
            Log.warning("]");
         }

      }
   }

   /**
    * Collects the richtexts for initialisation. Scans all MDFObjects in the model.
    * @param outermostPackage
    */
   static List<StorableRichText> collectForInitialization(MDFOutermostPackage outermostPackage)
   {
      return outermostPackage.getUUID2MDFObject().values().stream().flatMap(RichTextCollector::internalCollect)
            .collect(Collectors.toList());
   }

   /**
    * Collects the richtexts for migration.
    * @param richTextNameAndOwners
    */
   static List<StorableRichText> collectForMigration(Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners)
   {
      return richTextNameAndOwners.entrySet().stream().flatMap(entry -> entry.getValue().stream().flatMap(
            pair -> internalCollect(pair.getValue2(), entry.getKey()))).collect(Collectors.toList());
   }

   /**
    * Collects all rich texts that need to be committed. 
    * Only objects that are not removed, changed and either new or locked by the current user are considered.
    * @param mdfObjects
    */
   static List<StorableRichText> collectForCommit(Collection<MDFObject> mdfObjects)
   {
      return mdfObjects.stream()
            .filter(o -> !o.mdfIsRemoved() && (o.refIsLockedByCurrentUser() || o.refIsNewObject()) && o.isChanged())
            .flatMap(RichTextCollector::internalCollect).collect(Collectors.toList());
   }

   /**
    * Collects all richtexts from given mdfobject.
    * @param mdfObject
    */
   static Collection<StorableRichText> collect(MDFObject mdfObject)
   {
      return internalCollect(mdfObject).collect(Collectors.toList());
   }

   private static Stream<StorableRichText> internalCollect(MDFObject obj, String filterRichtTextUUID)
   {
      return internalCollect(obj).filter(
            sr -> StringUtil.isNullOrEmpty(filterRichtTextUUID) || filterRichtTextUUID.equals(sr.getRichTextUUID()));
   }

   private static Stream<StorableRichText> internalCollect(final MDFObject mdfObject)
   {
      return prepare(new StorableRichTextTransferData(mdfObject, MDFObjectUtil.getMDFRichTextsFromArtifact(mdfObject)));
   }

   private static synchronized Stream<StorableRichText> prepare(StorableRichTextTransferData data)
   {
      if (data == null || data.getOwner() == null || data.getOwner().mdfGetOutermostPackage() == null)
      {
         return Stream.empty();
      }

      final IMDFFileManager fileManager = data.getOwner().mdfGetOutermostPackage().getFileManager();
      if (fileManager == null)
      {
         return Stream.empty();
      }

      return data.getStorableRichTexts().entrySet().stream().map(entry -> {
         MDFRichText richText = entry.getValue();
         String fileId = richText.getFileId();
         if (fileId == null || fileId.isEmpty())
         {
            Log.warning("The richtext:{0} has invalid fileId", richText.getUUID());
         }
         return new StorableRichText(richText, entry.getKey(), data.getOwner().getUUID());
      });
   }

   /**
    * Validates and filters rich texts eligible for download without duplicates.
    * @param richTexts
    * @return new cleaned map with valid rich texts eligible for download.
    */
   static Map<String, MDFRichText> collectForDownload(Map<String, MDFRichText> richTexts,
         MDFOutermostPackage outermostPackage,
         Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners)
   {
      DownloadCandidatesValidator validator = new DownloadCandidatesValidator(outermostPackage, richTextNameAndOwners);
      return richTexts.entrySet().stream().filter(entry -> validator.test(entry.getKey(), entry.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (richText1, richText2) -> richText1));
   }
}
