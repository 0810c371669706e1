package vi.mdf.nodsl.modeling.util.filesupport;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.jmi.model.AttributeKindEnum;

import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * Shared test fixture for managed files and rich texts: a metamodel whose folders hold documents
 * (managed files with a file id) and a rich text note, and a model of it in a package with a
 * workspace (file manager and local rich text database):
 *
 * <pre>
 * folder: Folder "folder"
 *   documents: doc (Document "doc.txt", file id "+...", local copy "hello")
 * </pre>
 */
public final class FileModel {

  public interface TFolder extends MDFObject {
  }

  public interface TDocument extends MDFFile {
  }

  public static final MetaModel METAMODEL = new MetaModel("filemodel", "1.0", "http://test/filemodel");

  static {
    MetaClass folder = METAMODEL.addClass("Folder", TFolder.class, null);
    folder.attribute("name", MDFPrimitiveType.STRING);
    folder.attribute("note", MDFRichText.class, null, AttributeKindEnum.ELEMENT_ATTRIBUTE, null);
    MetaClass document = METAMODEL.addFileClass("Document", TDocument.class, null);
    document.attribute("name", MDFPrimitiveType.STRING);
    document.attribute("fileID", MDFPrimitiveType.STRING);
    METAMODEL.composition(folder, "documents", document, "folder");
    METAMODEL.register();
  }

  public final OutermostPackage pkg;

  public final TFolder folder;

  public final TDocument doc;

  @SuppressWarnings("unchecked")
  private FileModel(File workspace, FileModel original) {
    pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
    pkg.setWorkspaceDirectory(workspace);
    folder = pkg.create(TFolder.class);
    folder.mdfSetValue("name", "folder");
    doc = pkg.create(TDocument.class);
    doc.mdfSetValue("name", "doc.txt");
    ((List<MDFObject>) folder.mdfGetValue("documents")).add(doc);
    if (original == null) {
      doc.mdfSetFileID(IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.createUUID(), pkg.getFileManager());
      write(doc, "hello");
    }
    else {
      for (MDFObject[] pair : new MDFObject[][] { { folder, original.folder }, { doc, original.doc } }) {
        pair[0].mdfSetXmiId(pair[1].getXMIID());
        pair[0].mdfSetUUID(pair[1].getUUID());
      }
      doc.mdfSetFileID(original.doc.mdfGetFileID(), pkg.getFileManager());
    }
  }

  /** Starts the bundle and builds the model above with its workspace in the directory. */
  public static FileModel create(File workspace) {
    RunningBundle.framework();
    return new FileModel(workspace, null);
  }

  /** The same model (UUIDs, XMI-IDs, file id) in a new package with its workspace in the directory, without local copies. */
  public FileModel copyTo(File workspace) {
    return new FileModel(workspace, this);
  }

  /** Sets the folder's note to a rich text without content, given by its expression "uuid|file id". */
  public static MDFRichText note(TFolder folder, String expression, boolean loadable) {
    folder.mdfSetValue("note",
        folder.mdfGetOutermostPackage().getMDFRichTextCreator().convertExpressionToRichText(expression, loadable));
    return (MDFRichText) folder.mdfGetValue("note");
  }

  /** The local copy of the file. */
  public static File localCopy(MDFFile file) {
    return file.getFile().getFile();
  }

  /** Writes the text as the file's local copy. */
  public static void write(MDFFile file, String text) {
    try {
      Files.createDirectories(localCopy(file).getParentFile().toPath());
      Files.writeString(localCopy(file).toPath(), text, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The text of the file's local copy. */
  public static String read(MDFFile file) throws IOException {
    return Files.readString(localCopy(file).toPath(), StandardCharsets.UTF_8);
  }
}
