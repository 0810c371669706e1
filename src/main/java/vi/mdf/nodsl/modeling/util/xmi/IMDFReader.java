/*
 * Reads a model from a file, URL or reader and reports the outcome as a status. The read overloads
 * differ in whether a model bridge, an authority mode and an isMDF flag are given. The IReader
 * variant returns a plain status, while the file and URL variants return a result status typed to
 * the MDF root object. Other methods check whether an input's XMI version can be read and evaluate
 * only the headers into an MDFXMIEvaluationResult. Further methods expose the last root read and
 * switch robust mode on or off.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.xmisynchronize.MDFXMIReaderException;
import aquintos.utilities.fileaccess.IReader;
import aquintos.utilities.io.AuthorityMode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

public interface IMDFReader {

	public IResultStatus<MDFObject> read(final File theInputFile, IProgressMonitor theProgressMonitor) throws MDFXMIReaderException;

	public IResultStatus<MDFObject> read(final URL theInputFile, IProgressMonitor theProgressMonitor) throws MDFXMIReaderException;

	public IResultStatus<MDFObject> read(final File theInputFile, IProgressMonitor theProgressMonitor, final IMDFModelBridge<?, ?, ?> theBridge) throws MDFXMIReaderException;

	public IResultStatus<MDFObject> read(final URL theInputFile, IProgressMonitor theProgressMonitor, final IMDFModelBridge<?, ?, ?> theBridge)
			throws MDFXMIReaderException;

	public IResultStatus<MDFObject> read(final URL theInputFile, IProgressMonitor theProgressMonitor, final IMDFModelBridge<?, ?, ?> theBridge,
			final AuthorityMode theAuthorityMode, boolean isMDF) throws MDFXMIReaderException;

	public IResultStatus<MDFObject> read(final URL theInputFile, IProgressMonitor theProgressMonitor, final AuthorityMode theAuthorityMode, boolean isMDF)
			throws MDFXMIReaderException;

	public IResultStatus<MDFObject> read(final File theInputFile, IProgressMonitor theProgressMonitor, final IMDFModelBridge<?, ?, ?> theBridge,
			final AuthorityMode theAuthorityMode, final boolean isMDF) throws MDFXMIReaderException;

	public IStatus read(final IReader theInputFile, IProgressMonitor theProgressMonitor, final IMDFModelBridge<?, ?, ?> theBridge,
			final AuthorityMode theAuthorityMode, final boolean isMDF) throws MDFXMIReaderException, SAXException, IOException;

	/**
	 * Takes an IReader like the reading overload, so a caller can test the input before committing
	 * to a full read.
	 */
	public boolean canReadXmiVersion(final IReader theInputFile);

	/**
	 * @param ignoreNewestRevisionFlag
	 *            setzt das Ignorieren der Aktualitätsvalidierung
	 */
	public void ignoreNewestRevisionFlag(boolean ignoreNewestRevisionFlag);


	public IMDFReader emptyCopy();

	IResultStatus<MDFXMIEvaluationResult> evaluateHeaders(final IReader PReader);


	public MDFObject getLastReadRoot();


	void setRobustMode(boolean robusReadMode);


	/**
	 * Optional, so callers must handle the case where no report is present.
	 */
	Optional<RobustModeSkippedElementsReport> getRobustModeSkippedElementsReport();
}
