package vi.info.service;

import aquintos.mdf.MDFProxyCollection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.info.model.IInformation;

/**
 * Stand-in for the host's information view service: shows informations to the user.
 */
public interface IMDFInfoService {

  /** Posts the information; the flag says whether the view is to be brought to the front. */
  void postInformation(IInformation information, boolean activate);

  /** Posts an information listing the artifacts of the proxies that could not be resolved. */
  void postMissingArtifactsToInformationView(String title, MDFOutermostPackage outermostPackage,
      MDFProxyCollection proxies);

  /** Posts an information that the given artifact could not be deleted. */
  void postDeleteToInfoView(String title, String message, MDFObject artifact);
}
