/*
 * Callback for each artifact a listener reports as changed, which may be null.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import ru.novosoft.mdf.ext.MDFObject;

public interface IChangeStrategy {
    void handleChangedArtifact(MDFObject changedArtifact);
}
