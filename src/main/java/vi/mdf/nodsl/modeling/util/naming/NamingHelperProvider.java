package vi.mdf.nodsl.modeling.util.naming;

import aquintos.mdf.naming.INamingHelper;

import java.util.Collection;

import javax.jmi.model.MofClass;

import ru.novosoft.mdf.ext.MDFObject;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;
import vi.osgibridging.nodsl.base.facade.ServiceBridging;

public class NamingHelperProvider {

    /**
     * Eager singleton. Its constructor binds the collector reference through service bridging, and
     * the static methods reach the helpers only through it.
     */
    private final static NamingHelperProvider INSTANCE = new NamingHelperProvider();

    @BridgingReference
    private IServiceBridgingReference<NamingHelperCollector> _namingHelperCollector;

    private NamingHelperProvider() {
        ServiceBridging.bind(this, NamingHelperProvider.class);
    }

    /**
     * Returns the NLS Name for a given artifact, as offered and formatted by the installed naming helpers.
     * @param artifact the artifact to name, may be null
     * @param mofClass the meta class providing the default NLS name
     * @return the NLS name
     */
	public static String getNLSName(MDFObject artifact, MofClass mofClass) {
               
        String baseText = mofClass.refNLSName();
        
        // With a null artifact, the meta class NLS name is returned unformatted.
        if (artifact != null) {            
            // iterate over all naming helpers and check if one offers the
            // basic label
            Collection<INamingHelper> namingHelpers = getNamingHelpers();
            for (INamingHelper namingHelper : namingHelpers) {
            	// The first helper that returns a non-null label wins, so the collector's order
            	// decides the label. Null means the helper offers none.
            	String helperLabel = namingHelper.getNLSName(artifact);
            	if (helperLabel != null) {
            		baseText = helperLabel;
            		break;
            	}
            }           
            // now that we have the basic label relevant helpers format it
            for (INamingHelper namingHelper : namingHelpers) {
            	// Every helper formats in turn and receives the previous helper's output,
            	// including helpers that did not supply the label.
            	baseText = namingHelper.format(artifact, baseText);
            }
        }

        return baseText;
    }

    /**
     * Used to propagate an artifact name using all installed naming helpers.
     *
     * @param artifact the artifact whose name is propagated
     */
    public static void propagateName(MDFObject artifact) {
        Collection<INamingHelper> namingHelpers = getNamingHelpers();
        for (INamingHelper namingHelper : namingHelpers) {
        	namingHelper.propagateName(artifact);
		}
    }

    private static Collection<INamingHelper> getNamingHelpers() {
		return INSTANCE._namingHelperCollector.get().getNamingHelpers();
    }
}
