package vi.mdf.nodsl.modeling.util.checkout;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * An instance holding the informations about the execution of a {@link ICheckoutDialogFilter}.
 * 
 *
 */
public interface ICheckoutDialogFilterExecution {
	/**
	 * The filter that produced this execution.
	 */
	public ICheckoutDialogFilter getExecutedFilter();
	/**
	 * The objects the dialog shows once the filter has run.
	 */
	public Collection<MDFObject> getObjectsToBeDisplayed();
}
