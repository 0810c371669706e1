/*
 * Forwards operation started, finished and post-event callbacks to the listeners the calling
 * thread registered, using the inherited delegate. A failing listener is logged and the others
 * still run, then one collected exception is rethrown.
 */
package vi.mdf.nodsl.modeling.util.listener;

import ru.novosoft.mdf.ext.IMDFOperationStartedFinishedListener;

public class ThreadAwareOperationStartedFinishedListenerDelegate
    extends AbstractThreadAwareMultiDelegate<IMDFOperationStartedFinishedListener>
    implements IMDFOperationStartedFinishedListener {

  @Override
  public void operationStarted() {

    delegate(IMDFOperationStartedFinishedListener::operationStarted);
  }

  @Override
  public void operationFinished() {

    delegate(IMDFOperationStartedFinishedListener::operationFinished);
  }

  @Override
  public void operationFinishedPostEvents() {

    delegate(IMDFOperationStartedFinishedListener::operationFinishedPostEvents);
  }
}
