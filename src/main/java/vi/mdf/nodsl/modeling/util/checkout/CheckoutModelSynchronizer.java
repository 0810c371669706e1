package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.service.IBranchService;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.Objects;

import javax.jmi.model.AttributeKindEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFBranchEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutProxy;
import vi.mdf.nodsl.modeling.util.event.MDFFeatureListenerStub;

/*
 * This class can synchronize proxys changed metadata to the real mdf elements
 */
public class CheckoutModelSynchronizer {

	/**
	 * Reacts only to UUID attribute changes on MDF objects, and copies their branch and revision
	 * into the matching proxies.
	 */
	private MDFFeatureListenerStub _featureListener = new MDFFeatureListenerStub() {

		@Override
		public void propertyChanged(MDFFeatureEvent e) {
			Object source = e.getSource();

			if (e.getAttributeKind() == AttributeKindEnum.UUID_ATTRIBUTE && source instanceof MDFObject) {
				MDFObject mdfObject = (MDFObject) source;
				/*
				 * The uuid from the proxy that has been removed is gone. We want to ensure to
				 * not register any not existing uuids.
				 */
				if (mdfObject.refIsRemoved()) {
					return;
				}

				uuidChanged(mdfObject);
			}
		}
	};

	// Same listener instance for connect and disconnect, so that it can be removed again
	private final PropertyChangeListener _checkOutModelListener = this::checkOutModelChanged;

	/**
	 * While true, a proxy's targetBranch change is pushed to the MDF element. uuidChanged clears
	 * it while writing into proxies, so those writes are not sent back as branch changes.
	 */
	private boolean _consumeChangeBranchEvent = true;

	private MDFOutermostPackage _outermostPackage;
	private LinkedList<CheckoutModel> _checkOutModels = new LinkedList<>();

	public CheckoutModelSynchronizer(MDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
		_outermostPackage.addMDFBranchChangedListener(this::mdfModelBranchChanged);

		_outermostPackage.addMDFFeatureListener(_featureListener);
	}

	public void connect(CheckoutModel checkoutModel) {
		checkoutModel.addPropertyChangeListener(_checkOutModelListener);
		_checkOutModels.add(checkoutModel);
	}

	public void disconnect(CheckoutModel checkoutModel) {
		checkoutModel.removePropertyChangeListener(_checkOutModelListener);
		_checkOutModels.remove(checkoutModel);
	}

	private void checkOutModelChanged(PropertyChangeEvent evt) {
		if (Objects.equals(evt.getNewValue(), evt.getOldValue())) {
			return;
		}

		/*
		 * branch is change on "commit" and then model also may generate event, here we
		 * want to ignore such event because the uuid relocation will re-establish the
		 * correct models
		 */
		if (!_consumeChangeBranchEvent) {
			return;
		}

		Object source = evt.getSource();

		if (source instanceof CheckoutProxy && evt.getPropertyName().equals("targetBranch")) {
			String newValue = (String) evt.getNewValue();

			/*
			 * because we could have several outermost model opened (imported reference ..)
			 * we need also to check for the case which branch has been added, and in such
			 * a case there does not have been a modified element
			 */
			MDFObject sourceArtifact = ((CheckoutProxy) source).getMDFObject(_outermostPackage);
			// Null when the proxy's element does not belong to this outermost package; then
			// nothing is renamed.
			if (sourceArtifact != null) {
				changeBranch(sourceArtifact, newValue);
			}
		}
	}

	private void changeBranch(MDFObject source, String name) {
		// If the element is already on that branch name, the service call is skipped.
		if (Objects.equals(source.mdfGetBranchDisplayName(), name)) {
			return;
		}

		// The branch service is acquired for this call only and released when the try block ends.
		try (IShortTermedServiceUse<IBranchService> serviceUse = new MandatoryOSGiServiceUse<>(getClass(),
				IBranchService.class)) {
			IBranchService branchService = serviceUse.getService();

			branchService.changeBranchName(source, name);
		}
	}

	private void mdfModelBranchChanged(MDFBranchEvent e) {
		if (Objects.equals(e.getChangedValue(), e.getOldValue())) {
			return;
		}

		String changedUUID = (String) e.getChangedUUID();
		String changedValue = (String) e.getChangedValue();

		branchNameChanged(changedUUID, changedValue);
	}

	private void branchNameChanged(String branchUUID, String branchName) {
		// A renamed branch is pushed into every connected model by its UUID.
		_checkOutModels.forEach(model -> model.updateBranchName(branchUUID, branchName));
	}

	public void uuidChanged(MDFObject mdfObject) {
		for (CheckoutModel checkoutModel : _checkOutModels) {

			// Regard the uuid from one model set must be unique and then we assume that
			// only one proxy could be found for this uuid
			CheckoutProxy proxy = checkoutModel.getProxy(mdfObject);

			// All models are still visited, so a matching proxy in each model set is updated.
			if (proxy != null) {
				try {
					// The finally block restores the flag even if a setter throws; otherwise later
					// proxy branch changes would be ignored.
					_consumeChangeBranchEvent = false;
					proxy.setTargetBranch(mdfObject.mdfGetBranchDisplayName());
					proxy.setTargetRevision(mdfObject.mdfGetRevision());
				}
				finally {
					_consumeChangeBranchEvent = true;
				}

			}
		}
	}
}
