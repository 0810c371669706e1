package aquintos.mdf.consistencychecks;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's model consistency check service.
 */
public interface IConsistencyCheckService {

  IStatus checkConsistency(MDFOutermostPackage outermostPackage);
}
