package vi.mdf.nodsl.modeling.util.filesupport.managedfiles;

import aquintos.log.utility.WorkBenchWorkspaceHelper;
import aquintos.mdf.filesupport.IManagedFiles;
import aquintos.mdf.filesupport.filehandler.IConfigFileDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Basis fuer Definitionen von managed files, die auf das Dateisystem abgebildet werden. Dabei wird zwischen echten
 * Modellen und dem Default-Modell ($default_managed_files) unterschieden.
 */
public abstract class AbstractConfigFileDefinition implements IConfigFileDefinition
{
   /** Teil des Verzeichnispfades, um die Metadaten von Eclipse zu erkennen */
   private static final String METADATA_PLUGINS_SUBDIRECTORY = ".metadata\\.plugins"; //$NON-NLS-1$
   protected AtomicReference<IManagedFiles> _managedFiles = new AtomicReference<IManagedFiles>();

   /**
    * Liefert das Zielverzeichnis fuer eine eventuelle Kopie einer managed-file, welches sich im Eclipse Plugins Verzeichnis
    * unterhalb eines Modells befindet. (.../.metadata/.plugins/<plugin-spezifische Ordner>/<managed file>)
    * 
    * @param modelUniquePath
    * @param pluginAbsoluteLocationInWorkspace
    */
   protected String getCacheDirectoryForMetadataPlugins(String modelUniquePath, String pluginAbsoluteLocationInWorkspace)
   {
      final int idx = pluginAbsoluteLocationInWorkspace.lastIndexOf(METADATA_PLUGINS_SUBDIRECTORY);
      final String subPath = pluginAbsoluteLocationInWorkspace.substring(idx);
      final String mappedLocation =
         ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation(modelUniquePath, subPath);

      return getRootCacheDirectory().append(mappedLocation).toOSString();
   }

   /**
    * Liefert den Cache im Workspace-Root (managedFiles), in dem sich alle Unterordner zu Modellen befinden, die wiederum
    * alle managed files enthalten.
    */
   public static IPath getRootCacheDirectory()
   {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      IPath folderInWorkspacResource = workspace.getRoot().getRawLocation();
      folderInWorkspacResource = folderInWorkspacResource.append("managedFiles");
      return folderInWorkspacResource;
   }

   /**
    * Liefert das Cache-Verzeichnis fuer Templates eines Modells.
    * 
    * @param uniqueModelPath
    * @param templateSubfolder
    */
   protected String getCacheDirectoryForTemplates(String uniqueModelPath, String templateSubfolder)
   {
      IPath rootCachePath = AbstractConfigFileDefinition.getRootCacheDirectory();
      IPath managedFileCacheFolder =
         rootCachePath.append(ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation(
            uniqueModelPath, templateSubfolder));
      return managedFileCacheFolder.toOSString();
   }

   /**
    * Kopiert die mitgelieferten default managed files in den Cache. Standardmaessig ohne Wirkung.
    * 
    * @throws IOException
    */
   public void copyDefaultManagedFilesToCache() throws IOException
   {
      // leer.
   }

   /**
    * Liefert den Default-Cache-Pfad fuer im Metadata liegende managed files.
    */
   protected final IPath getDefaultCacheDirectoryForMetadataPlugins()
   {
      String workspaceDirectory = getBaseWorkspaceDirectory();
      final int idx = workspaceDirectory.lastIndexOf(METADATA_PLUGINS_SUBDIRECTORY);
      final String subPath = workspaceDirectory.substring(idx);
      return getDefaultCacheDirectoryForSubFolder(subPath);
   }

   /**
    * Liefert das default ManagedFiles cache location.
    * 
    * @param subFolder
    */
   protected final IPath getDefaultCacheDirectoryForSubFolder(String subFolder)
   {
      IPath managedFilesCachePath = getManagedFilesCachePath();
      return managedFilesCachePath.append(ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation(
         "$default_managed_files", subFolder));
   }

   private static IPath getManagedFilesCachePath()
   {
      return WorkBenchWorkspaceHelper.getProjectInWorkspaceResource("managedFiles", null, new NullProgressMonitor())
         .getLocation();
   }

   @Override
   public String getBaseWorkspaceDirectory()
   {
      return getWorkspaceDirectory();
   }

   @Override
   public boolean isSupportingDirectories()
   {
      return false;
   }

   /**
    * Bindet den IManagedFiles-Service.
    */
   public abstract void bindManagedFiles(IManagedFiles abstractModelCatalogService);

   /**
    * {@inheritDoc}
    */
   @Override
   public abstract void unbindManagedFiles(IManagedFiles abstractModelCatalogService);

   /**
    * {@inheritDoc}
    */
   @Override
   public abstract void activate();

   /**
    * {@inheritDoc}
    */
   @Override
   public abstract void deactivate();

   /**
    * Laesst die Dateien vorab cachen, sofern ein IManagedFiles-Service gebunden ist.
    */
   protected final void handleManagedFilesService()
   {
      IManagedFiles iManagedFiles = _managedFiles.get();
      if (iManagedFiles != null)
      {
         iManagedFiles.preCacheFiles(this);
      }
   }

   /**
    * Muss datei-spezifisch ueberschrieben werden; liefert standardmaessig false.
    */
   @Override
   public boolean managesPath(String filePath)
   {
      return false;
   }

   /**
    * Suche eine bereits bestehende Datei in der aktuellen mdf-Package
    * 
    * @see aquintos.mdf.filesupport.filehandler.IConfigFileDefinition#getManagedFileForPath(java.lang.String,
    *      ru.novosoft.mdf.ext.MDFOutermostPackage)
    */
   @Override
   public MDFFile getManagedFileForPath(String path, MDFOutermostPackage outermostPackage)
   {
      File file = new File(path);
      Collection<? extends MDFFile> allMdfFilesOfFileClass =
         outermostPackage.getMetaObjectProxyFromInterface(getFileClass()).refAllOfType();
      for (MDFFile mdfFile : allMdfFilesOfFileClass)
      {
         if (mdfFile.getFile().getFileName().equals(file.getName()))
         {
            return mdfFile;
         }
      }
      return null;
   }
}
