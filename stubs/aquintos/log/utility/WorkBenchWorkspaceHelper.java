package aquintos.log.utility;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the host's access to projects of the Eclipse workspace.
 */
public final class WorkBenchWorkspaceHelper {

  private WorkBenchWorkspaceHelper() {
  }

  /**
   * @param location the location of a project to create, null for the default location in the
   *        workspace
   * @return the open project of the workspace with the name, created if it does not exist
   * @throws IllegalStateException if the project cannot be created or opened
   */
  public static IProject getProjectInWorkspaceResource(String name, IPath location,
      IProgressMonitor monitor) {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IProject project = workspace.getRoot().getProject(name);
    try {
      if (!project.exists()) {
        IProjectDescription description = workspace.newProjectDescription(name);
        description.setLocation(location);
        project.create(description, monitor);
      }
      if (!project.isOpen()) {
        project.open(monitor);
      }
    } catch (CoreException e) {
      throw new IllegalStateException("Cannot provide workspace project " + name, e);
    }
    return project;
  }
}
