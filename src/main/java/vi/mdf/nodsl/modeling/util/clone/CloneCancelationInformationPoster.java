package vi.mdf.nodsl.modeling.util.clone;

import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFProxyCollection;

import java.util.ArrayList;
import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.ProxiesRelations;

import vi.info.model.IInformation;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;

/**
 * Helper class to create and post information entries in the information view
 * regarding the scenarios when a clone has been aborted via the
 * {@link DefaultProxyRelationCallback}.
 */
class CloneCancelationInformationPoster {

	/**
	 * post a InformationDetailPage with all objects in the tab-clone-
	 * environment to the information view which have noreadaccessproxies as
	 * ExternalRelations
	 * 
	 */
	static void postInfoForArtifactsWithInvisibleExternalRelations(ProxiesRelations proxyRelations) {
		final Collection<MDFObject> toDisplay = collectElementsToDisplay(proxyRelations);
		// Nothing is posted when no artifact has an unreadable relation, so the information view
		// stays unchanged in that case.
		if (!toDisplay.isEmpty()) {
			final IMDFInfoService infoService = MDFInfoServiceFactory.getInfoService();
			final IMDFInfoModelFactory modelFactory = MDFInfoServiceFactory.getInfoModelFactory();
			final IInformation information = modelFactory.createInformationWithDate(
					Messages.getString("ProxyInformationPoster.info.title.InvisibleProxies"), LogLevel.WARNING);
			modelFactory.createSimpleRefObjectDetailPage(information, toDisplay,
					Messages.getString("ProxyInformationPoster.info.column.title.InvisibleProxies"));
			infoService.postInformation(information, true);
		}
	}

	/**
	 * post a SimpleInformation object to the information view which points the
	 * user to the missing proxies and that the operation was canceled
	 *
	 * @param reloadRootJobName the name of the root job entry
	 * @param proxies
	 *            the proxies which could not be resolved
	 * @param repository
	 *            the repository the missing artifacts are reported for
	 * 
	 */
	static void postReloadInformationEntry(String reloadRootJobName, MDFProxyCollection proxies,
			MDFOutermostPackage repository) {
		final IMDFInfoService infoService = MDFInfoServiceFactory.getInfoService();
		infoService.postMissingArtifactsToInformationView(reloadRootJobName, repository, proxies);
	}

	/**
	 * iterate through all artifacts in the clone-environment and collect the
	 * ones which have at least one external relation to an noreadaccessproxy
	 * 
	 */
	private static Collection<MDFObject> collectElementsToDisplay(final ProxiesRelations proxyRelations) {
		// artifacts() is a Set, so each artifact is listed at most once, in the order the set
		// yields them.
		final Collection<MDFObject> toDisplay = new ArrayList<>();
		for (final MDFObject artifactWithProxyRelations : proxyRelations.artifacts()) {
			if (hasInvisibleRelation(proxyRelations, artifactWithProxyRelations)) {
				toDisplay.add(artifactWithProxyRelations);
			}
		}
		return toDisplay;
	}

	/**
	 * True once any relation value of the artifact is an MDFNoReadAccessProxy; other proxy kinds
	 * such as reload proxies do not count, and an artifact without relation values gives false.
	 */
	private static boolean hasInvisibleRelation(ProxiesRelations proxyRelations,
			MDFObject artifactWithProxyRelations) {
		return proxyRelations.getProxyRelationsForArtifacts(artifactWithProxyRelations).flattenedValues()
				.anyMatch(MDFNoReadAccessProxy.class::isInstance);
	}
}
