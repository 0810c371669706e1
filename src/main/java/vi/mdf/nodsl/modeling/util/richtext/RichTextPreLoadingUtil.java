/*
 * Finds rich texts that are loadable and not yet cached, and loads them through the model's file
 * manager in a single request. collectRichTextsToPreLoad walks each given object's tree with a
 * filter built from RICH_TEXT_IS_LOADABLE_AND_UNCACHED. loadRichTexts applies the same predicate
 * again to its input. It then uses the outermost package of the first remaining rich text for the
 * whole list, converting the texts to resources and handing them to the file manager's
 * getRichTexts.
 */
package vi.mdf.nodsl.modeling.util.richtext;

import aquintos.mdf.filesupport.GetRichTextEnvironment;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.richtext.IRichTextResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.annotation.Nullable;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext.RichTextExportImportHelper;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.LoadableRichTextTransferData;

public class RichTextPreLoadingUtil
{
	/**
	 * Collect all loadable, not cached Richtexts contained in the given modeling objects and their children.
	 */
	public static List<MDFRichText> collectRichTextsToPreLoad(@Nullable IProgressMonitor progressMonitor, Collection<?> modelingObjects)
	{
		List<MDFRichText> richTextsToLoad = new ArrayList<MDFRichText>();

		// An empty collection skips monitor setup and returns an empty list.
		if (!modelingObjects.isEmpty())
		{
			String task = Messages.getString("RichTextPreLoadingUtil.task.collectRichTexts"); //$NON-NLS-1$
			// The monitor gets one unit per object, and split(1) consumes it even for
			// non-MDFObject or removed entries; split also checks for cancellation and may throw
			// OperationCanceledException.
			final SubMonitor subMonitor = SubMonitor.convert(progressMonitor, task, modelingObjects.size());
			subMonitor.setTaskName(task);

			for (Object object : modelingObjects)
			{
				if (object instanceof MDFObject)
				{
					MDFObject mdfObject = (MDFObject) object;
					if (!mdfObject.mdfIsRemoved())
					{
						// The filter ignores owner and attribute name and tests only the rich
						// text.
						IRichTextFilter filter = (owner, attributeName, richText) -> RichTextExportImportHelper.RICH_TEXT_IS_LOADABLE_AND_UNCACHED.test(richText);
						richTextsToLoad.addAll(MDFRichTextUtil.collectAllRichTextOfTree(mdfObject, filter));
					}
				}
				subMonitor.split(1);
			}

		}

		return richTextsToLoad;
	}

	public static IStatus loadRichTexts(@Nullable IProgressMonitor progressMonitor, List<MDFRichText> richTextsToLoad)
	{
		// Filtering here drops entries that are not loadable or are already cached, whatever the
		// caller passed in.
		List<MDFRichText> loadableRichtexts = richTextsToLoad.stream().filter(RichTextExportImportHelper.RICH_TEXT_IS_LOADABLE_AND_UNCACHED).collect(Collectors.toList());

		if (!loadableRichtexts.isEmpty())
		{
			MDFRichText firstRichText = loadableRichtexts.iterator().next();
			MDFOutermostPackage outermostPackage = firstRichText.getOutermostPackage();

			// If there is no package or no file manager, or the database is offline, nothing is
			// loaded and OK is returned.
			if (outermostPackage != null && outermostPackage.getFileManager() != null && !outermostPackage.getDB().isInOfflineMode())
			{
				IMDFFileManager fileManager = outermostPackage.getFileManager();
				Set<IRichTextResource> richTextResources = RichTextExportImportHelper
						.prepareRichTextsForLoading(new LoadableRichTextTransferData(loadableRichtexts));

				return fileManager.getRichTexts(new GetRichTextEnvironment(richTextResources), progressMonitor);
			}
		}
		return Status.OK_STATUS;
	}
}
