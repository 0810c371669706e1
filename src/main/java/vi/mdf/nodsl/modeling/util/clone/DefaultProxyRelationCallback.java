/*
 * Decides how a clone reacts when the copied artifacts have relations to proxies. If any proxy
 * exists and an artifact is a reuse unit, an information dialog is shown and the clone is always
 * canceled. Otherwise a question dialog lets the user continue or cancel. On cancel, entries are
 * posted through CloneCancelationInformationPoster before OperationCanceledException is thrown.
 * Dialogs and the title come from static helpers that look up the service or message on each call.
 */
package vi.mdf.nodsl.modeling.util.clone;

import aquintos.commonresources.services.IDialogService;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.MDFProxyCollection;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;

import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.OperationCanceledException;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.IProxyRelationCallback;
import ru.novosoft.mdf.impl.ProxiesRelations;

/**
 * Default implementation of {@link IProxyRelationCallback}
 *
 */
public class DefaultProxyRelationCallback implements IProxyRelationCallback {

    @Override
    public void handleProxyRelations(final ProxiesRelations proxyRelations,
            final MDFOutermostPackage destinationOutermostPackage) {
        final MDFProxyCollection proxies = proxyRelations.getAllProxies();
        // Reload proxies are those of type MDFObjectProxy. The flag picks the question text and
        // whether a reload entry is posted on cancel.
        final boolean containsReloadProxies = !proxies.getProxies(MDFObjectProxy.class).isEmpty();

        // With no proxies the method returns normally and the clone proceeds unchanged.
        if (!proxies.isEmpty()) {
            if (containsAsset(proxyRelations.artifacts())) {
                handleAssets(proxies, destinationOutermostPackage);
                // Thrown after the dialog, so any proxy combined with a reuse unit aborts the
                // clone whatever the dialog says.
                throw new OperationCanceledException();
            } else {
                boolean continueExecution = false;
                if (containsReloadProxies) {
                    continueExecution = getDialogService().openQuestionDialog(getTitle(),
                            Messages.getString("DefaultProxyRelationCallback.error.TargetOutOfScope"));
                } else {
                    continueExecution = getDialogService().openQuestionDialog(getTitle(),
                            Messages.getString("DefaultProxyRelationCallback.error.TargetInvisible"));
                }

                // Both question texts lead here; false means the user declined to continue.
                if (!continueExecution) {
                    if (containsReloadProxies) {
                        // CANCELATION-NOTIFICATION: Set a information entry to
                        // the view
                        CloneCancelationInformationPoster.postReloadInformationEntry(getTitle(), proxies,
                                destinationOutermostPackage);
                    }
                    // CANCELATION-NOTIFICATION: Set a information entry to the
                    // view
                    if (proxies.containsInvisibleProxies()) {
                        CloneCancelationInformationPoster.postInfoForArtifactsWithInvisibleExternalRelations(proxyRelations);
                    }
                    // Unlike the asset branch, this exception carries the title as its message.
                    throw new OperationCanceledException(getTitle());
                }
            }
        }
    }

    private void handleAssets(final MDFProxyCollection proxies, MDFOutermostPackage destinationOutermostPackage) {
        // Invisible content only shows a dialog; only the out-of-scope case also posts a reload
        // entry.
        if (proxies.containsInvisibleProxies()) {
            getDialogService().openInformationDialog(getTitle(),
                    Messages.getString("DefaultProxyRelationCallback.error.AssetInvisibleContent"));
        } else {
            getDialogService().openInformationDialog(getTitle(),
                    Messages.getString("DefaultProxyRelationCallback.error.AssetOutOfScopeContent"));

            // CANCELATION-NOTIFICATION: Set a information entry to
            // the view
            CloneCancelationInformationPoster.postReloadInformationEntry(getTitle(), proxies,
                    destinationOutermostPackage);
        }
    }

    /**
     * SneakyThrows lets checked exceptions from closing the service use propagate undeclared; the
     * service use is closed as soon as the service is returned.
     */
    @SneakyThrows
    private static IDialogService getDialogService() {
        try (final IShortTermedServiceUse<IDialogService> serviceUse = new MandatoryOSGiServiceUse<>(
                DefaultProxyRelationCallback.class, IDialogService.class)) {
            return serviceUse.getService();
        }
    }

    private static String getTitle() {
        return Messages.getString("DefaultProxyRelationCallback.error.title");
    }

    private static boolean containsAsset(final Set<MDFObject> artifacts) {
        // An empty set yields false, so the asset branch needs at least one reuse unit among the
        // artifacts.
        return artifacts.stream().anyMatch(artifact -> artifact instanceof MDFReuseUnit);
    }

}
