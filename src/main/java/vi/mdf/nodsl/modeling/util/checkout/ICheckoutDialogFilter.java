package vi.mdf.nodsl.modeling.util.checkout;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * An instance of this interface executes a check on the selected objects and maybe filters some. 
 *
 */
public interface ICheckoutDialogFilter {
	
	/*
	 * Human readable name for this filter.
	 */
	public String getDislpayName();
	
	/**
	 * Executes the filter. Note that the implementation may choose whether objects are filtered out or not.
	 * @param selectedElements The elements selected by the user.
	 * @return A object holding informations about this execution.
	 */
	public ICheckoutDialogFilterExecution filterArtifactsToBeCheckedOut(Collection<MDFObject> selectedElements);

	/**
	 * Can the user edit the selected artifacts to be checked out.
	 */
	public boolean allowEditingInDialog(); 
}
