/*
 * Records the UUID of each created object, taken from the triggering container and skipping
 * read-only changes and objects without a UUID. When a recorded object's UUID attribute changes,
 * the entry is rewritten so the list follows the new identifier; for example, created "a" then
 * renamed to "b" leaves ["b"].
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFCreateChange;

import java.util.ArrayList;
import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

/**
 * Visitor, which collect all created artifacts.
 * Detected artifacts are remembered, even if they got deleted again.
 */
public class CreatedArtifactsModelChangeVisitor extends ModelChangeVisitor<Object> {

    private final List<String> _createdArtifactsUuids;

    public CreatedArtifactsModelChangeVisitor() {
        _createdArtifactsUuids = new ArrayList<>();
    }

    @Override
    public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> mdfCreateChange) {
        if (mdfCreateChange.isReadOnlyChange()) return;
        //filter not persisted artifact (ReusedObjects)
        if (((MDFObject) triggeringContainer).getUUID() == null)
            return;

        _createdArtifactsUuids.add(((MDFObject) triggeringContainer).getUUID());
    }

    @Override
    public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> mdfAttributeChange) {
        if (mdfAttributeChange.isReadOnlyChange()) return;
        //filter not persisted artifact (ReusedObjects)
        if (((MDFObject) triggeringContainer).getUUID() == null)
            return;

        if (mdfAttributeChange._attribute.getName().equals("UUID")) {
            String oldUuid = (String) mdfAttributeChange._oldValue;
            String newUuid = (String) mdfAttributeChange._newValue;
            // Clearing a UUID keeps the old value in the list.
            if (newUuid == null) {
                return;
            }
            //update uuid if created artifact was changed
            boolean remove = _createdArtifactsUuids.remove(oldUuid);
            if (remove) {
                _createdArtifactsUuids.add(newUuid);
            }
        }
    }

    /**
     * Live list, so later events still change what callers hold.
     */
    public List<String> getCreatedArtifactsUuids() {
        return _createdArtifactsUuids;
    }
}
