package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.utilities.service.MandatoryOSGiServiceUse;
import aquintos.utilities.service.OSGiServiceUse;

import com.elredor.generalStore.model.MDFRuntimeException;

import lombok.SneakyThrows;

import vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider;

/**
 * Locator for the {@link vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider}.
 * The locater does some caching to avoid the extra burden of searching the service each time the service is needed.
 */
public final class CheckoutBranchNameProviderServiceLocator {
    /**
     * Shared by all callers; read and written only inside the synchronized getter.
     */
    private static ICheckoutBranchNameProvider _checkoutBranchNameProvider = null;
    
    /**
     * @return the currently configured {@link vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider}. Must not be <code>null</code>;
     * @throws MDFRuntimeException in case no {@link vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider} is found.
     */
    @SneakyThrows
    public static synchronized ICheckoutBranchNameProvider getCheckoutBranchNameProviderService() {
        // Once found, the provider is cached for the lifetime of the class and later service
        // changes are not seen.
        if(_checkoutBranchNameProvider != null) {
            return _checkoutBranchNameProvider;
        }
        
        // The service use is closed right after the reference is read, while the cached reference
        // outlives it. An exception from closing also lands in the catch and discards the fetched
        // service.
        try (OSGiServiceUse<ICheckoutBranchNameProvider> serviceUse = new MandatoryOSGiServiceUse<>(CheckoutBranchNameProviderServiceLocator.class, ICheckoutBranchNameProvider.class)) {
            _checkoutBranchNameProvider = serviceUse.getService();
        } catch(Exception e) {
            _checkoutBranchNameProvider = null; // reset the cache so the lookup is retried on the next call
            throw new MDFRuntimeException("Could not initialize ICheckoutBranchNameProvider");
        }

        return _checkoutBranchNameProvider;
    }
    
}
