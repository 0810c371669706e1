package vi.mdf.nodsl.modeling.util.commit;

import aquintos.deltamodel.IDeltaModel;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Contains the information which is passed around during the commit checking process
 */
public class CommitCheckEnvironment {

	/**
	 * The commit-mode. <br>
	 * <code>COMMIT</code> is set initially. If the extension decides to replace this by
	 * <code>COMMIT_SINGLE_CONTEXT</code> then it will be evaluated by the caller to take further
	 * actions.
	 */
	public enum CommitMode {
		/**
		 * Checkers may switch the mode to COMMIT_SINGLE_CONTEXT for the caller to act on.
		 */
		COMMIT, COMMIT_SINGLE_CONTEXT;
	};


	/**
	 * The commit-mode.
	 */
	private CommitMode _commitMode = CommitMode.COMMIT;

	/**
	 * {@link IDeltaModel}, which must be committed.
	 */
	private final IDeltaModel _deltaModel;

	/**
	 * If the question may be interactive or not
	 */
	private final boolean _isInteractive;

	/**
	 * The outermost packagethat should commit changes set in the {@link IDeltaModel}.
	 */
	private final MDFOutermostPackage _outermostPackage;

	/**
	 * The title of the question regarding committing.
	 */
	private final String _questionTitle;


	/**
	 * All arguments for the handling are already set at construction time.
	 *
	 * @param outermostPackage {@link MDFOutermostPackage}, which must be committed.
	 * @param questionTitle the title of the question
	 * @param isInteractive if the question is interactive or not
	 * @param deltaModel {@link IDeltaModel}, which must be committed.
	 */
	public CommitCheckEnvironment(MDFOutermostPackage outermostPackage, String questionTitle,
			IDeltaModel deltaModel, boolean isInteractive) {
		// No null checks; every value is stored as given.
		_outermostPackage = outermostPackage;
		_questionTitle = questionTitle;
		_deltaModel = deltaModel;
		_isInteractive = isInteractive;
	}


	/**
	 * @return the {@link MDFOutermostPackage}, which must be committed.
	 */
	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}


	/**
	 * @return the title of the question regarding committing.
	 */
	public String getQuestionTitle() {
		return _questionTitle;
	}

	/**
	 * @return the {@link CommitMode} or null.
	 */
	public CommitMode getCommitMode() {
		return _commitMode;
	}

	/**
	 * Set the {@link CommitMode}.
	 *
	 * @param commitCase the new commit-mode
	 */
	public void setCommitMode(CommitMode commitCase) {
		// Null is accepted, so getCommitMode may return null after this call.
		this._commitMode = commitCase;
	}


	/**
	 * @return the {@link IDeltaModel}, which must be committed.
	 */
	public IDeltaModel getDeltaModel() {
		return _deltaModel;
	}

	/**
	 * @return if the question may be interactive or not
	 */
	public boolean isInteractive() {
		return _isInteractive;
	}
}
