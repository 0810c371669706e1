package aquintos.mdf;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's outermost package service: hands out the model repositories (outermost
 * packages) by context id.
 */
public interface IOutermostPackageService {

  MDFOutermostPackage getOutermostPackage(String contextId);

  MDFOutermostPackage getPrimaryOutermostPackage();
}
