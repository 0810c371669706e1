/*
 * Restores rich texts of a model whose stored data cannot be read locally, rebuilding each one
 * from its plain text. collectAllRichTexts walks every object in the outermost package's UUID map.
 * It gathers their rich texts and records, per rich text UUID, the owner UUID and attribute key.
 * restoreLocallyMissingRichTexts then uses that mapping both to filter candidates and to pass to
 * the file manager during restore. Restoring runs with authority management and change
 * documentation disabled and merge mode on, and all three are closed when the try block ends.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import aquintos.mdf.filesupport.IMDFFileManager;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.richtext.OwnerToAttributeMapping;
import vi.mdf.nodsl.modeling.richtext.RichTextData;
import vi.mdf.nodsl.modeling.richtext.RichTextToOwnerToAttributeMapping;

public class MissingRichTextRestorer
{
	/**
	 * Will search for all {@link MDFRichText} of an outermost package that are not available locally, will restore them from their plainText.
	 * @param outermostPackage
	 * @return the list of all locally missing rich texts that were restored.
	 */
	public static List<RichTextData> restoreLocallyMissingRichTexts(IInternalMDFOutermostPackage outermostPackage)
	{
		RichTextToOwnerToAttributeMapping richTextToOwnerToAttributeMapping = new RichTextToOwnerToAttributeMapping();
		// Collecting fills the mapping as a side effect, so it must run before the mapping is used
		// by the filters and the restore call below.
		List<MDFRichText> allRichTextsInModel = collectAllRichTexts(outermostPackage.mdfGetOutermostPackage(), richTextToOwnerToAttributeMapping);
		IMDFFileManager fileManager = outermostPackage.getFileManager();
		// With no rich texts or no file manager, the result is an empty immutable list rather than
		// null.
		if (!allRichTextsInModel.isEmpty() && fileManager != null)
		{
			List<RichTextData> missingRichTexts = new ArrayList<>();
			try (MDFAutoCloseable authorityManagementDisabled = outermostPackage.execWithAuthorityManagementDisabled();
					MDFAutoCloseable changeDocumentationDisabled = outermostPackage.execWithChangeDocumentationDisabled();
					MDFAutoCloseable isMerging = outermostPackage.execWithIsMerging())
			{
				// Only rich texts with a recorded owner and attribute are considered, and only
				// those for which readRichTextData returns null are restored.
				allRichTextsInModel.stream()
					.filter(richTextToOwnerToAttributeMapping::hasMapping)
					.filter(r -> fileManager.readRichTextData(r, false, null) == null)
					.forEach(r ->
					{
						RichTextData data = fileManager.restoreRichTextFromPlainText(r, true, false, richTextToOwnerToAttributeMapping);
						missingRichTexts.add(data);
					});
			}
			return missingRichTexts;
		}
		return Collections.emptyList();
	}

	private static List<MDFRichText> collectAllRichTexts(MDFOutermostPackage outermostPackage, RichTextToOwnerToAttributeMapping richTextToOwnerToAttributeMapping)
	{
		List<MDFRichText> allRichTextsInModel = new ArrayList<>();
		Map<String, MDFObject> elements = outermostPackage.getUUID2MDFObject();
		elements.values().forEach(artifact ->
		{
			MDFObjectUtil.getMDFRichTextsFromArtifact(artifact).entrySet().forEach(entry ->
			{
				MDFRichText richText = entry.getValue();
				allRichTextsInModel.add(richText);
				// The key from getMDFRichTextsFromArtifact becomes the attribute name, paired with
				// the owning artifact's UUID.
				richTextToOwnerToAttributeMapping.add(richText.getUUID(), new OwnerToAttributeMapping(artifact.getUUID(), entry.getKey()));
			});
		});
		return allRichTextsInModel;
	}
}
