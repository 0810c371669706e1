/*
 * Presents several CheckoutModel instances as one checkout model, answering queries by merging or
 * searching the member models in the order they were added. The member list is a synchronized
 * list, and compound operations lock on it explicitly. addModel passes the composite's current
 * listeners to the new model and connects it to a CheckoutModelSynchronizer, and removeModel
 * undoes both. Serialization writes the model count followed by each model, and read rebuilds them
 * through addModel.
 */
package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.utilities.IPropertyChangeSupport;
import aquintos.utilities.beans.AbstractModelObject;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.CheckoutModelSynchronizer;

public class CheckoutModelComposite extends AbstractModelObject implements ICheckoutModelAccess, IPropertyChangeSupport {

    /**
     * Streams and iteration over this list need an explicit lock on the list itself, which every
     * method here takes.
     */
    private List<CheckoutModel>             _models  = Collections.synchronizedList(new ArrayList<>());

    private CheckoutModelSynchronizer       _synchronizer;

    public CheckoutModelComposite(MDFOutermostPackage outermostPackage) {
        _synchronizer = new CheckoutModelSynchronizer(outermostPackage);
    }

    /**
     * Only listeners registered on the composite at this moment are copied to the model; the
     * "models" event carries the added model as its new value.
     */
    public void addModel(final CheckoutModel checkoutModel) {
        synchronized (_models) {
            _models.add(checkoutModel);
        }
        firePropertyChange("models", null, checkoutModel);

        final PropertyChangeListener[] propertyChangeListeners = _propertyChangeSupport.getPropertyChangeListeners();
        Stream.of(propertyChangeListeners).forEach(checkoutModel::addPropertyChangeListener);

        _synchronizer.connect(checkoutModel);
    }

    /**
     * The synchronizer is disconnected even when the model was not in the list; listener removal
     * and the event happen only if it was removed.
     */
    public void removeModel(final CheckoutModel checkoutModel) {
        final boolean removed;
        synchronized (_models) {
            removed = _models.remove(checkoutModel);
        }

        if (removed) {
            final PropertyChangeListener[] propertyChangeListeners = _propertyChangeSupport.getPropertyChangeListeners();
            Stream.of(propertyChangeListeners).forEach(checkoutModel::removePropertyChangeListener);
            firePropertyChange("models", null, null);
        }

        _synchronizer.disconnect(checkoutModel);
    }

    /**
     * The lock is held for the whole loop; removeModel takes the same monitor again, which Java's
     * reentrant locks allow.
     */
    public void removeModels() {
        synchronized (_models) {
            // Creating a copy so no ConcurrentModificationException is triggered
            final List<CheckoutModel> copy = new ArrayList<>(_models);

            for (final CheckoutModel model : copy) {
                removeModel(model);
            }
        }
    }

    /**
     * Merges each model's versioned-only collection; the unfiltered variant below merges every
     * proxy.
     */
    public Collection<ICheckoutProxy> getAllCheckoutProxies() {
        final UnionCollection<ICheckoutProxy> united = new UnionCollection<>();

        synchronized (_models) {
            _models.stream()
                .map(CheckoutModel::getAllCheckoutProxies)
                .forEach(united::addCollection);
        }

        return united;
    }

    @Override
    public Collection<ICheckoutProxy> getAllCheckoutProxiesUnfiltered() {
        final UnionCollection<ICheckoutProxy> united = new UnionCollection<>();

        synchronized (_models) {
            _models.stream()
                .map(CheckoutModel::getAllCheckoutProxiesUnfiltered)
                .forEach(united::addCollection);
        }

        return united;
    }

    @Override
    public Set<MDFObject> getMDFObjectsToCheckOut(MDFOutermostPackage outermostPackage) {
        // Always empty for the composite; objects to check out are resolved per CheckoutModel.
        return Collections.emptySet();
    }

    public Collection<ICheckoutProxy> getRootCheckoutProxies() {
        final UnionCollection<ICheckoutProxy> united = new UnionCollection<>();

        synchronized (_models) {
            _models.stream()
                .map(CheckoutModel::getRootCheckoutProxies)
                .forEach(united::addCollection);
        }

        return united;
    }

    /**
     * The first model in insertion order that has a proxy for the object wins; null if none does.
     */
    @Override
    public CheckoutProxy getProxy(final MDFObject mdfObject) {
        synchronized (_models) {
            final Optional<CheckoutProxy> optional = _models.stream()
                .map(m -> m.getProxy(mdfObject))
                .filter(Objects::nonNull)
                .findFirst();
            return optional.orElse(null);
        }
    }

    @Override
    public CheckoutProxy getProxyByXmiid(String xmiid) {
        synchronized (_models) {
            final Optional<CheckoutProxy> optional = _models.stream()
                .map(m -> m.getProxyByXmiid(xmiid))
                .filter(Objects::nonNull)
                .findFirst();
            return optional.orElse(null);
        }
    }

    /**
     * The composite has no comment of its own, so both accessors always throw.
     */
    public void setComment(String comment) {
        throw new UnsupportedOperationException();
    }

    public String getComment() {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwarded to every model, so each re-keys its own proxy and parent references.
     */
    public void updateXmiid(String oldXmiid, String newXmiid) {
        synchronized (_models) {
            for (final CheckoutModel checkoutModel : _models) {
                checkoutModel.updateXmiid(oldXmiid, newXmiid);
            }
        }
    }

    @Override
    public void write(ObjectOutput objectOutput) throws IOException {
        // A snapshot taken under the lock keeps the written count consistent with the models
        // written, while the writing itself runs outside the lock.
        List<CheckoutModel> copy = null;
        synchronized (_models) {
            copy = new ArrayList<>(_models);
        }

        objectOutput.writeInt(copy.size());

        for (final CheckoutModel model : copy) {
            model.write(objectOutput);
        }
    }

    /**
     * Every model is fully read before any is added, so listeners and the synchronizer only see
     * complete models; models already present are kept.
     */
    public void read(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        final List<CheckoutModel> models = new ArrayList<>();
        final int size = objectInput.readInt();

        for (int i = 0; i < size; i++) {
            final CheckoutModel checkoutModel = new CheckoutModel();
            checkoutModel.read(objectInput);

            models.add(checkoutModel);
        }

        if (!models.isEmpty()) {
            synchronized (_models) {
                models.forEach(this::addModel);
            }
        }
    }
}
