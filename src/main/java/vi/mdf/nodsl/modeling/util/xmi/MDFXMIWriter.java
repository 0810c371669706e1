package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.xmisynchronize.MDFXMIWriterException;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.xmi251.MDFXMIWriter251;

/**
 * XMI writer that delegates to the writer implementation of the selected XMI version.
 */
public class MDFXMIWriter implements IMDFXMIWriter {

	/**
	 * The writer to use.
	 */
	private IMDFXMIWriter _writer;

	/**
	 * Instantiates a new MDFXMIWriter.
	 */
	public MDFXMIWriter() {
		// The no-argument constructor uses the default version from XMIExporterVersion. If that
		// version is rejected, the fallback in the next constructor applies.
		this(XMIExporterVersion.getDefaultVersion());
	}

	/**
	 * getSupportedVersions lists every enum constant, so only a null version is rejected here.
	 * EnumSet.contains(null) returns false, which triggers the MDFXMIWriter251 fallback instead of
	 * failing construction.
	 */
	public MDFXMIWriter(XMIExporterVersion xmiVersion) {
		try {
			setXMIVersion(xmiVersion);
		} catch (MDFXMIWriterException e) {
			_writer = new MDFXMIWriter251();
		}

	}

	/**
	 * Instantiates a new MDFXMIWriter.
	 * 
	 * @param exportAllFiles
	 *            whether all files should be exported
	 */
	public MDFXMIWriter(boolean exportAllFiles) {
		// this() has already assigned _writer by this point, so every later setting is applied to
		// the delegate that was just created.
		this();
		_writer.exportAllFiles(exportAllFiles);
	}

	/**
	 * Instantiates a new MDFXMIWriter.
	 * 
	 * @param exportAllFiles
	 *            whether all files should be exported
	 * @param writerMode
	 *            Should the artefacts be written as CDATA around the base64 stream or only the base64 stream without CDATA.
	 */
	public MDFXMIWriter(boolean exportAllFiles, MDFXMIWriterMode writerMode) {
		// Each richer constructor chains to the next simpler one and then adds one setting. The
		// settings therefore reach the delegate in the order exportAllFiles, writer mode, backup
		// flag, file/richtext flag, missing-file flag.
		this(exportAllFiles);
		_writer.setWriteObjectStream(writerMode);
	}

	/**
	 * @param isForBackup
	 *            Is this writer used within the backup
	 * @param exportAllFiles
	 *            whether all files should be exported
	 * @param doNotExportFilesAndRichtexts
	 *            <code>true</code> if the exported files and richtexts should be left out, <code>false</code> otherwise.
	 * @param writerMode
	 *            Should the artefacts be written as CDATA around the base64 stream or only the base64 stream without CDATA.
	 */
	public MDFXMIWriter(boolean isForBackup, boolean exportAllFiles, boolean doNotExportFilesAndRichtexts, MDFXMIWriterMode writerMode) {
		this(exportAllFiles, writerMode);
		_writer.setIsForBackup(isForBackup);
		// The constructor parameter is phrased negatively but the setter is phrased positively, so
		// the value is inverted. For example, doNotExportFilesAndRichtexts=true becomes
		// setExportFilesAndRichtexts(false).
		_writer.setExportFilesAndRichtexts(!doNotExportFilesAndRichtexts);
	}

	/**
	 * @param isForBackup
	 *            Is this writer used within the backup
	 * @param exportAllFiles
	 *            whether all files should be exported
	 * @param doNotExportFilesAndRichtexts
	 *            <code>true</code> if the exported files and richtexts should be left out, <code>false</code> otherwise.
	 * @param ignoreMissingFiles
	 *            <code>true</code>, if missing files in the data base should be ignored, <code>false</code> otherwise.
	 * @param writerMode
	 *            Should the artefacts be written as CDATA around the base64 stream or only the base64 stream without CDATA.
	 */
	public MDFXMIWriter(boolean isForBackup, boolean exportAllFiles, boolean doNotExportFilesAndRichtexts, boolean ignoreMissingFiles, MDFXMIWriterMode writerMode) {
		this(isForBackup, exportAllFiles, doNotExportFilesAndRichtexts, writerMode);

		_writer.setIgnoreMissingFiles(ignoreMissingFiles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus writeModelWithPropagation(File theFile, Set<MDFObject> theModel, Set<MDFObject> modelWithoutChildren) throws MDFXMIWriterException {
		// Every interface method forwards to _writer. The constructors always assign it, and a
		// failed setXMIVersion leaves the previous delegate in place.
		return _writer.writeModelWithPropagation(theFile, theModel, modelWithoutChildren);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus writeModelWithPropagation(File theFile, Set<MDFObject> theModel, Set<MDFObject> modelWithoutChildren, File authorityModelFile) throws MDFXMIWriterException {
		return _writer.writeModelWithPropagation(theFile, theModel, modelWithoutChildren, authorityModelFile);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelectedElements(Collection<RefObject> selectedElements) {
		_writer.setSelectedElements(selectedElements);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus writeModel(File theFile, MDFObject theModel) throws MDFXMIWriterException {
		return _writer.writeModel(theFile, theModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent) throws MDFXMIWriterException {
		return _writer.writeModel(theFile, theModel, noZipfile, theIndent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCreateTempDbForRichTextExport(boolean createTempDB) {
		_writer.setCreateTempDbForRichTextExport(createTempDB);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWriteCheckoutInformation() {
		return _writer.isWriteCheckoutInformation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCreateTempDbForRichTextExport() {
		return _writer.isCreateTempDbForRichTextExport();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDBInfos(String dbInfos) {
		_writer.setDBInfos(dbInfos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFilter(IXMIMDFModelFilter theFilter) {
		_writer.setFilter(theFilter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInterruptExport(boolean interruptExport) {
		_writer.setInterruptExport(interruptExport);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setWriteCheckoutInformation(boolean writeCheckoutInformation) {
		_writer.setWriteCheckoutInformation(writeCheckoutInformation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setWriteObjectStream(MDFXMIWriterMode writeObjectStream) {
		_writer.setWriteObjectStream(writeObjectStream);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent, File authorityModelFile, long pvSuccessionNumberForFiles, IProgressMonitor monitor) throws MDFXMIWriterException {
		return _writer.writeModel(theFile, theModel, noZipfile, theIndent, authorityModelFile, pvSuccessionNumberForFiles, monitor);
	}

	@Override
	public Collection<XMIExporterVersion> getSupportedVersions() {
		// A new EnumSet is built on each call, so callers may modify the result without affecting
		// later checks.
		Set<XMIExporterVersion> availableVersion = EnumSet.noneOf(XMIExporterVersion.class);
		availableVersion.addAll(Arrays.asList(XMIExporterVersion.values()));
		return availableVersion;
	}

	/**
	 * This method is final because the constructor calls it, so a subclass cannot change what runs
	 * during construction. It replaces the whole delegate, which discards every setting applied to
	 * the previous one.
	 */
	@Override
	public final void setXMIVersion(XMIExporterVersion version) throws MDFXMIWriterException {
		if (getSupportedVersions().contains(version)) {
			switch (version) {
			// XMI 1.1 and 1.0 share MDFXMIWriter11, which is told which variant to write. Both
			// constants are in its supported list, so the inner call cannot throw.
			case V_1_1_0:
				_writer = new MDFXMIWriter11();
				_writer.setXMIVersion(XMIExporterVersion.V_1_1_0);
				break;
			case V_1_0_0:
				_writer = new MDFXMIWriter11();
				_writer.setXMIVersion(XMIExporterVersion.V_1_0_0);
				break;
			// Any other enum constant maps to MDFXMIWriter251.
			default:
				_writer = new MDFXMIWriter251();
				break;
			}
		} else {
			// Only a null version reaches this point, since every enum constant is listed as
			// supported.
			throw new MDFXMIWriterException("Unsupported writer version");
		}
	}

	@Override
	public void exportAllFiles(boolean value) {
		_writer.exportAllFiles(value);
	}

	@Override
	public void setIsForBackup(boolean value) {
		_writer.setIsForBackup(value);
	}

	@Override
	public void setExportFilesAndRichtexts(boolean value) {
		_writer.setExportFilesAndRichtexts(value);
	}

	@Override
	public void setIgnoreMissingFiles(boolean ignoreMissingFiles) {
		_writer.setIgnoreMissingFiles(ignoreMissingFiles);
	}

	@Override
	public void setWriteExplicitCompositionRoleElements(boolean writeExplicitCompositionRoleElements) {
		_writer.setWriteExplicitCompositionRoleElements(writeExplicitCompositionRoleElements);
	}

	@Override
	public void setBuildInfoFile(File buildInfo) {
		_writer.setBuildInfoFile(buildInfo);
	}

	@Override
	public void addProperties(Properties properties) {
		_writer.addProperties(properties);
	}

}
