package vi.mdf.nodsl.modeling.richtext;

import aquintos.mdf.filesupport.richtext.RestoredRichTextData;
import aquintos.mdf.filesupport.richtext.StorableRichText;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's parameter object of the file manager's putRichTexts: the rich texts to
 * store and the options (fluent setters). The file manager records the rich texts it restored
 * from their plain text in {@link #getFromPlainTextRestoredRichTexts()}.
 */
public class PutRichTextsEnvironment {

  private final Collection<StorableRichText> _richTexts;
  private final Map<String, Map<String, RestoredRichTextData>> _fromPlainTextRestoredRichTexts =
      new HashMap<>();
  private String _modelName;
  private boolean _keepFileId;
  private MDFOutermostPackage _outermostOfInitModel;
  private boolean _restoreRichTextFromPlainText;
  private boolean _updateRestoredRichtextOwner;

  public PutRichTextsEnvironment(Collection<StorableRichText> richTexts) {
    _richTexts = richTexts;
  }

  /** The rich texts to store. */
  public Collection<StorableRichText> getRichTexts() {
    return _richTexts;
  }

  public PutRichTextsEnvironment setModelName(String modelName) {
    _modelName = modelName;
    return this;
  }

  /** Whether the rich texts keep their file IDs. */
  public PutRichTextsEnvironment setKeepFileId(boolean keepFileId) {
    _keepFileId = keepFileId;
    return this;
  }

  /** The outermost package of the model being initialized, or null. */
  public PutRichTextsEnvironment setOutermostOfInitModel(MDFOutermostPackage outermostOfInitModel) {
    _outermostOfInitModel = outermostOfInitModel;
    return this;
  }

  public PutRichTextsEnvironment setRestoreRichTextFromPlainText(boolean restoreRichTextFromPlainText) {
    _restoreRichTextFromPlainText = restoreRichTextFromPlainText;
    return this;
  }

  public PutRichTextsEnvironment setUpdateRestoredRichtextOwner(boolean updateRestoredRichtextOwner) {
    _updateRestoredRichtextOwner = updateRestoredRichtextOwner;
    return this;
  }

  /** The rich texts restored from their plain text (live map, filled while storing). */
  public Map<String, Map<String, RestoredRichTextData>> getFromPlainTextRestoredRichTexts() {
    return _fromPlainTextRestoredRichTexts;
  }

  @Override
  public String toString() {
    return "PutRichTextsEnvironment[" + _richTexts.size() + " rich texts, model=" + _modelName
        + ", keepFileId=" + _keepFileId + ", initModel=" + _outermostOfInitModel
        + ", restoreFromPlainText=" + _restoreRichTextFromPlainText + ", updateRestoredOwner="
        + _updateRestoredRichtextOwner + "]";
  }
}
