/*
 * Finds an IMDFFileManager by the ID that the manager reports from its own getId, and caches the
 * chosen manager per ID in a static map. On a cache miss it scans every registered IMDFFileManager
 * service. For each ID it keeps the service with the highest service.ranking, then releases the
 * service references it did not keep. The method is synchronized because the cache is shared.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import aquintos.log.Log;
import aquintos.mdf.filesupport.IMDFFileManager;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * Fetches the MDF file manager registered under a given ID.
 * 
 */
public class MDFFileManagerRegistry
{

    /**
     * ID of the default mdf file manager.
     */
    public static final String FILE_MANAGER                    = "FileManager";
    /**
     * ID of the non segregating mdf file manager.
     */
    public static final String FILE_MANAGER_NONSEGREGATING = "NonSegregatingFileManager";
    /**
     * Maps a manager ID to the chosen manager; entries are only added or replaced, never removed.
     */
    private static Map<String, IMDFFileManager> _fileManagers = new HashMap<>();


    /**
     * Returns the file manager with the given ID. If several are registered with the same ID, the one with the highest service ranking wins.
     * 
     * @param preferredType
     *            the ID of the file manager, may be null
     * @return null if none could be found
     */
    public static final synchronized IMDFFileManager getFileManager(final String preferredType)
    {
        // A hit returns at once, so later registry changes are not seen for that ID. A null or
        // unknown ID misses the cache and triggers a full scan on each call.
        if (_fileManagers.containsKey(preferredType))
        {
            return _fileManagers.get(preferredType);
        }
        MDFLegacyUtilActivator mdfActivator = MDFLegacyUtilActivator.getDefault();
        if (mdfActivator == null)
        {
            // Without the activator there is no bundle context to query.
            return null;
        }
        BundleContext bundleContext = mdfActivator.getBundle().getBundleContext();

        try
        {
            // A null filter matches every service published under the IMDFFileManager class name.
            ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(IMDFFileManager.class.getName(), null);
            if (serviceReferences == null || serviceReferences.length == 0)
            {
                return null;
            }
            // Rankings only hold values from this scan. An ID's previously cached manager is
            // therefore replaced by the first manager seen for that ID in this scan.
            Map<String, Integer> rankings = new HashMap<>();
            // Snapshot of the cache that lets the release loop recognise managers already held
            // from an earlier scan.
            Map<String, IMDFFileManager> cachedBefore = new HashMap<>(_fileManagers);
            Map<ServiceReference<?>, IMDFFileManager> acquired = new HashMap<>();
            for (ServiceReference<?> serviceReference : serviceReferences)
            {
                IMDFFileManager filemanager = (IMDFFileManager) bundleContext.getService(serviceReference);
                acquired.put(serviceReference, filemanager);

                String id = filemanager.getId();

                Object ranking = serviceReference.getProperty("service.ranking");

                // A missing service.ranking counts as 0. The value is parsed from its string form,
                // so a non-numeric property throws NumberFormatException.
                int rankingValue = Integer.parseInt(ranking != null ? ranking.toString() : "0");
                if (rankings.containsKey(id))
                {
                    Log.warning("Multiple file managers with same ID are registered");
                }
                // A later service replaces the kept one only with a strictly higher ranking. For
                // example, rankings 0 then 5 for one ID keep the second service; 5 then 5 keep the
                // first.
                if (rankings.containsKey(id) && rankings.get(id).intValue() < rankingValue || !rankings.containsKey(id))
                {
                    _fileManagers.put(id, filemanager);
                    rankings.put(id, rankingValue);
                }

            }
            for (Map.Entry<ServiceReference<?>, IMDFFileManager> entry : acquired.entrySet())
            {
                IMDFFileManager manager = entry.getValue();
                String managerId = manager.getId();
                // Each reference is released unless its manager is the winner newly cached in this
                // scan. A winner cached before was acquired a second time just now, so that extra
                // acquisition is released and the earlier hold remains.
                if (_fileManagers.get(managerId) != manager || cachedBefore.get(managerId) == manager)
                {
                    bundleContext.ungetService(entry.getKey());
                }
            }
            // Still null when no registered manager reports the preferred ID.
            return _fileManagers.get(preferredType);
        } catch (InvalidSyntaxException e)
        {
            // Logged, after which the method falls through and returns null.
            Log.logException("An error occured while reading file manager", e);
        }

        return null;
    }
}
