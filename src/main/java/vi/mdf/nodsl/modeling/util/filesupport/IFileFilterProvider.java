package vi.mdf.nodsl.modeling.util.filesupport;

import java.util.List;
import java.util.Map;

/**
 * Provides information about the supported files and returns the filter string.
 */
public interface IFileFilterProvider
{

    /**
     * Returns the indexed filter file extension name and list of files extensions eg key=Natural text and list= ".txt".
     * 
     * @param rootModelObjectType
     *            the root modeling object type
     */
    Map<String, List<String>> getFilterFileExtensionList(String rootModelObjectType);

}
