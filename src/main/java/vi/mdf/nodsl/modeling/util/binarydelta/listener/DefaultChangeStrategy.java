/*
 * No-op strategy used by the listener's no-argument constructor, so changes go unreported.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import ru.novosoft.mdf.ext.MDFObject;

public class DefaultChangeStrategy implements IChangeStrategy {
    @Override
    public void handleChangedArtifact(MDFObject changedArtifact) {
        
    }
}
