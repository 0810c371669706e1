package vi.mdf.nodsl.modeling.util.filesupport;

import aquintos.log.Log;
import aquintos.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.novosoft.mdf.ext.MDFFile;

/**
 * Reads the InferredIdentity attribute, which has the form "<xmiid>:<succession number>". For
 * example, "X1:42" yields the pair ("X1", 42).
 */
public class InferredIdentityUtility
{

    /**
     * Extracts the the {@link MDFFile#getInferredIdentity()} information from the {@link MDFFile}.
     * 
     * @param file
     *            File object
     * 
     * @see #getXmiidSuccessionNumber(String, String)
     */
    public static Pair<String, Long> getXmiidSuccessionNumber(MDFFile file)
    {
        // The file must not be null. Its UUID is used only in the log message.
        return getXmiidSuccessionNumber(file.getInferredIdentity(), file.getUUID());
    }


    /**
     * Extracts the XMIID and the TYPE_FILE_PVSUCCN information from the InferredIdentity attribute of the passed file.
     * 
     * <p />
     * 
     * If file has {@link MDFObjectUtil#isNewObject(String)} as XMIID <code>null</code> will be returned. TODO: check why & refactor
     * 
     * @return <code>null</code>, if the inferred identity is <code>null</code> or if there is no inferred identity information yet
     * 
     * @param inferredIdentityAttribute
     *            the MDFFile#getInferredIdentity()-attribute
     * @param uuidForLog
     *            the UUID used for logging/exception messages
     */
    public static Pair<String, Long> getXmiidSuccessionNumber(String inferredIdentityAttribute, String uuidForLog)
    {
        // A null attribute yields null without any log entry.
        if (inferredIdentityAttribute != null)
        {
            String[] split = inferredIdentityAttribute.split(":");
            // split(":") drops trailing empty parts, so "X1:" gives one part and counts as a wrong
            // format, as does a value with two colons.
            if (split.length == 2)
            {
                String xmiid = split[0];
                // An XMIID of a new object yields null, the same as a missing attribute.
                if (MDFObjectUtil.isNewObject(xmiid))
                {
                    return null;
                }
                // Long.parseLong is not guarded. A non-numeric part such as "X1:abc" or " 42"
                // throws NumberFormatException to the caller.
                return new Pair<>(split[0], Long.parseLong(split[1]));
            } else
            {
                // A wrong format is only logged, and the caller gets null.
                Log.errorMessage("Wrong format in the InferredIdentity attribute: {0} {1}", uuidForLog, inferredIdentityAttribute);
            }
        }
        return null;
    }

}
