/*
 * Writes MDF models to XMI files and returns a status for each write. Setters hold options such as
 * the XMI version, a filter, selected elements, checkout information, a rich-text temp database,
 * backup and file-export flags, and extra properties. The writeModel overloads add, in turn, a
 * flag to export everything, a flag for explicit composition role elements, a separate file for
 * the root element, a delta offset and a progress monitor. writeModelWithPropagation takes sets of
 * input and additional elements instead of one root.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.xmisynchronize.MDFXMIWriterException;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFObject;

public interface IMDFXMIWriter
{
	/**
	 * Interface constants are implicitly public static final, so every implementation shares this
	 * file name.
	 */
	String DB_INFO_TXT = "dbInfo.txt"; //$NON-NLS-1$


	IStatus writeModelWithPropagation(File theOutputFile, Set<MDFObject> theInputModelElements, Set<MDFObject> aAdditionalModelElements) throws MDFXMIWriterException;


	IStatus writeModelWithPropagation(File theOutputFile, Set<MDFObject> theInputModelElements, Set<MDFObject> aAdditionalModelElements,
			File theRootElementSaveFile) throws MDFXMIWriterException;


	void setSelectedElements(Collection<RefObject> aSelectedArtifacts);


	IStatus writeModel(File theOutputFile, MDFObject theRootElement) throws MDFXMIWriterException;


	IStatus writeModel(File theOutputFile, MDFObject theRootElement, boolean doExportAll, boolean writeExplicitCompositionRolesAndCompositesElements)
			throws MDFXMIWriterException;


	void setCreateTempDbForRichTextExport(boolean theCreateTempDb);


	boolean isWriteCheckoutInformation();


	boolean isCreateTempDbForRichTextExport();


	void setDBInfos(String theDBInfos);


	void setFilter(IXMIMDFModelFilter theFilter);


	/**
	 * Takes a boolean rather than being a one-way stop, so the flag can also be cleared again.
	 */
	void setInterruptExport(boolean newinterruptExport);


	void setWriteCheckoutInformation(boolean newWriteCheckoutInformation);

	void setWriteObjectStream(MDFXMIWriterMode mdfXMIWriterMode);


	public IStatus writeModel(File theOutputFile, MDFObject theRootElement, boolean doExportAll, boolean writeExplicitCompositionRolesAndCompositesElements,
			File theRootElementSaveFile, long aDeltaOffset, IProgressMonitor theProgressMonitor) throws MDFXMIWriterException;


	public Collection<XMIExporterVersion> getSupportedVersions();


	/**
	 * May throw MDFXMIWriterException; getSupportedVersions lists the versions the writer offers.
	 */
	void setXMIVersion(XMIExporterVersion xmiExporterVersion) throws MDFXMIWriterException;


	public void exportAllFiles(boolean exportAll);


	void setIsForBackup(boolean newIsForBackup);


	void setExportFilesAndRichtexts(boolean newExportFilesAndRichtexts);


	public void setIgnoreMissingFiles(boolean newIgnoreMissingFiles);


	public void setWriteExplicitCompositionRoleElements(boolean writeExplicitCompositationRolesAndCompositesElements);


	public void setBuildInfoFile(File infoFile);


	public void addProperties(Properties props);

}
