/*
 * Gathers errors that an XMI reading handler reports, grouped by error type and capped at fifty
 * stored statuses per type, with a counter for the surplus. On request they are merged into one
 * status. It also extracts XMI ids from "gsid:" references.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.xmisynchronize.MDFIllegalXMIIDException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractMDFXMIReaderHandler extends DefaultHandler implements IMDFXMIReaderHandler {

	public enum ReaderErrorType {
		ILLEGAL_ARGUMENT, UNKNOWN_CLASS, ARTIFACT_CREATION, UNKNOWN_ID, DUPLICATE_ID, CORRUPT_XML
	}

	/**
	 * Per-type limit on stored statuses; further errors of that type are only counted.
	 */
	private static final Integer MAX_ERROR_COUNT = 50;
	protected boolean _isEvaluate;
	/**
	 * EnumMap keeps the types in declaration order, so the merged status lists them in that order.
	 */
	private Map<ReaderErrorType, List<IStatus>> _metamodelDependantErrors = new EnumMap<>(ReaderErrorType.class);
	private Map<ReaderErrorType, Integer> _additionErrorCount = new EnumMap<>(ReaderErrorType.class);
	/**
	 * Captures the run of non-whitespace characters after the first "gsid:".
	 */
	protected Pattern _gsidPattern;
	{
		_gsidPattern = Pattern.compile("gsid:(\\S+)");
	}

	@Override
	public IStatus getHandlerStatus() {
		// Returns OK only when no error of any type was ever added.
		if (!_metamodelDependantErrors.isEmpty()) {
			final boolean error = hasErrorsStatus();
			// Severity is ERROR if any stored status is worse than WARNING, else WARNING; only
			// stored statuses are checked.
			final MultiStatus multiStatus = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util",
					error ? IStatus.ERROR : IStatus.WARNING, "Error(s) while reading content part of model file", null);
			for (final Map.Entry<ReaderErrorType, List<IStatus>> errorsByType : _metamodelDependantErrors.entrySet()) {
				for (final IStatus status : errorsByType.getValue()) {
					multiStatus.add(status);
				}
				// Example: 53 UNKNOWN_ID errors yield 50 child statuses plus "There are 3
				// additional errors of this type".
				final Integer additonalErrorCount = _additionErrorCount.get(errorsByType.getKey());
				if (additonalErrorCount != null) {
					multiStatus.add(new Status(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", IStatus.OK,
							MessageFormat.format("There are {0} additional errors of this type", additonalErrorCount),
							null));
				}
			}
			return multiStatus;
		}
		return Status.OK_STATUS;
	}

	private boolean hasErrorsStatus() {
		for (final Map.Entry<ReaderErrorType, List<IStatus>> errorsByType : _metamodelDependantErrors.entrySet()) {
			for (final IStatus status : errorsByType.getValue()) {
				// Above WARNING covers ERROR and CANCEL severities.
				if (status.getSeverity() > IStatus.WARNING) {
					return true;
				}
			}
		}
		return false;
	}

	public void setEvaluate(final boolean evaluate) {
		this._isEvaluate = evaluate;
	}

	protected void addError(final ReaderErrorType errorType, final IStatus status) {
		final List<IStatus> errors = _metamodelDependantErrors.computeIfAbsent(errorType, key -> new ArrayList<>());
		// Example: the 51st error of a type is not stored; its count goes from absent to 1, the
		// 52nd makes it 2.
		if (errors.size() >= MAX_ERROR_COUNT) {
			Integer errorCount = _additionErrorCount.get(errorType);
			if (errorCount == null) {
				errorCount = 0;
			}
			errorCount++;
			_additionErrorCount.put(errorType, errorCount);
		}
		else {
			errors.add(status);
		}
	}

	protected String getXMIGSIDPrefix() {
		return "gsid:";
	}

	/**
	 * Uses find, so the reference may sit inside a longer string: "ref gsid:abc x" gives "abc".
	 */
	protected String getXMIID(final String id) {
		final Matcher matcher = _gsidPattern.matcher(id);
		if (matcher.find()) {
			final String matchedXMIID = matcher.group(1);
			// A doubled prefix, as in "gsid:gsid:abc", is rejected with the whole input as
			// message.
			if (matchedXMIID.startsWith(getXMIGSIDPrefix())) {
				throw new MDFIllegalXMIIDException(id);
			}
			return matchedXMIID;
		}
		// Input without "gsid:" followed by a non-whitespace character cannot be resolved and
		// throws.
		throw new MDFIllegalXMIIDException("Could not parse xmiid: " + id);
	}

}
