package host.model;

import aquintos.mdf.filesupport.IMDFFileManager;

import org.osgi.service.component.annotations.Component;

/**
 * Part of the stand-in host's in-memory repository: the file manager service
 * "NonSegregatingFileManager" that temporary model accesses ask for. Every package keeps its own
 * files here anyway, so it works as {@link FileManagerService} does.
 */
@Component(service = IMDFFileManager.class)
public class NonSegregatingFileManagerService extends FileManagerService {

  @Override
  public String getId() {
    return "NonSegregatingFileManager"; //$NON-NLS-1$
  }
}
