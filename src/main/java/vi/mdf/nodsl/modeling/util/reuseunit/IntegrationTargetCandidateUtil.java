/*
 * Clears the integration target candidate of each object in the source's subtree that has one set.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import ru.novosoft.mdf.ext.MDFObject;

public class IntegrationTargetCandidateUtil {

	public static void dereferenceITC(MDFObject source) {
        source.subtree().filter(s -> s.mdfGetIntegrationTargetCandidate() != null).forEach(s -> s.mdfSetIntegrationTargetCandidate(null));
    }
}
