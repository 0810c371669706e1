/*
 * Keeps one checkout proxy per XMI ID, created on first use for an MDF object, and records which
 * proxies are roots, which cause others (including reuse groupings), branch names, and the XMI IDs
 * of required artifacts. Every add method goes through createCheckoutProxy, so roots, causes,
 * reuses and parent references all point at the same shared proxy instances in _modelElements, and
 * each new proxy fires a "modelElement" property change. Branch UUID to proxy mappings are filled
 * by the proxies themselves and drive "targetBranch" events when a branch is named. write and read
 * must stay in step: comment flag and text, branch names, no-read-access proxies, proxy data,
 * per-proxy relations, roots, then required artifacts.
 */
package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.checkout.model.CheckoutType;
import aquintos.mdf.checkout.model.ICheckoutCause;
import aquintos.mdf.checkout.model.ICheckoutModelAccess;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.utilities.IPropertyChangeSupport;
import aquintos.utilities.collections.MultiValueMap;
import aquintos.utilities.collections.UnmodifiableCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class CheckoutModel implements ICheckoutModelAccess, IPropertyChangeSupport {

    private PropertyChangeSupport   _propertyChangeSupport  = new PropertyChangeSupport(this);

    /**
     * Owner of every proxy, keyed by the proxy's referenced XMI ID; updateXmiid re-keys entries
     * when an ID changes.
     */
    private Map<String, CheckoutProxy>  _modelElements      = new HashMap<>();
    /**
     * One branch UUID can map to several proxies; filled through
     * addBranchUUID2CheckoutProxyMapping and rebuilt in read, as it is not written out.
     */
    private MultiValueMap<String, CheckoutProxy>    _branchUUID2Elements    = new MultiValueMap<>();
    /**
     * Holds instances also present in _modelElements; addCausedProxy refuses to make a root the
     * target of a cause.
     */
    private Set<CheckoutProxy>          _rootCheckouts      = new HashSet<>();


    private String                      _comment;
    // Key: Branch UUID
    // Value: Branch name
    private Map<String, String>         _branchUUID2Name    = new HashMap<>();

    /**
     * Written and read as one serialized object rather than element by element.
     */
    private Collection<MDFNoReadAccessProxy>        _noReadAccessRequiresCheckinProxies = new HashSet<>();

    /**
     * A set, so adding the same XMI ID twice keeps one entry.
     */
    private Set<String>                 _requiredArtifacts  = new HashSet<>();

    /**
     * Not part of write or read; only replaced through setAggregationCollection.
     */
    private CheckoutAggregationCollection   _aggregationCollection = new CheckoutAggregationCollection();

    public CheckoutModel() {
    }

    public Collection<ICheckoutProxy> getRootCheckoutProxies() {
        return new UnmodifiableCollection(_rootCheckouts);
    }

    /**
     * Leaves out proxies whose isVersioned is false; getAllCheckoutProxiesUnfiltered returns every
     * proxy.
     */
    public Collection<ICheckoutProxy> getAllCheckoutProxies() {
        final Collection<CheckoutProxy> proxies = _modelElements.values();
        final Set<CheckoutProxy> proxiesFiltered = proxies.stream()
            .filter(m -> m.isVersioned())
            .collect(Collectors.toSet());

        return new UnmodifiableCollection(proxiesFiltered);
    }

    @Override
    public Collection<ICheckoutProxy> getAllCheckoutProxiesUnfiltered() {
        return new UnmodifiableCollection(_modelElements.values());
    }

    @Override
    public Set<MDFObject> getMDFObjectsToCheckOut(MDFOutermostPackage outermostPackage) {
        // Both dynamic loading and the MDF scope are disabled while XMI IDs are resolved;
        // try-with-resources closes them in reverse order even when a lookup fails. Proxies whose
        // XMI ID resolves to null are dropped.
        try (
            final MDFAutoCloseable dynamicLoadScope = ((IInternalMDFOutermostPackage) outermostPackage).execWithDynamicLoadDisabled();
            final MDFAutoCloseable mdfScope = outermostPackage.getMdfScopeHandler().execWithDisabledScope()
        ) {
            // mapped mdfobjects
            return _modelElements.values().stream()
                .map(e -> outermostPackage.getElementByXmiId(e.getRefXmiid()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void addNoReadAccessRequiresCheckinXmiids(final Collection<MDFNoReadAccessProxy> noReadAccessRequiresCheckinProxies) {
        _noReadAccessRequiresCheckinProxies.addAll(noReadAccessRequiresCheckinProxies);
    }

    public Collection<MDFNoReadAccessProxy> getNoReadAccessRequiresCheckinProxies() {
        return _noReadAccessRequiresCheckinProxies;
    }

    /**
     * An object already in the model gives back its existing proxy, so adding the same root twice
     * keeps one root entry.
     */
    public CheckoutProxy addRootCheckout(MDFObject mdfObject) {
        final CheckoutProxy checkoutProxy = createCheckoutProxy(mdfObject);
        _rootCheckouts.add(checkoutProxy);
        return checkoutProxy;
    }

    public void addRequiredArtifact(String xmiid) {
        _requiredArtifacts.add(xmiid);
    }

    public void addRootCheckouts(Collection<MDFObject> checkouts) {
        _rootCheckouts.addAll(createCheckoutProxies(checkouts));
    }

    /**
     * Only causes that addCausedProxy accepts are grouped and returned; a reuse that is a root, or
     * that already has a Parent cause to the artifact, is skipped. getProxy cannot return null
     * here because addCausedProxy has just created the artifact's proxy.
     */
    public List<CheckoutProxy> addReuseCheckouts(MDFObject checkoutArtifact, Collection<MDFObject> reuses) {
        final List<CheckoutProxy> reusedProxies = new ArrayList<>();

        for (final MDFObject reuse : reuses) {
            final CheckoutProxy causedProxy = addCausedProxy(checkoutArtifact, reuse, CheckoutType.Reused);
            if (causedProxy != null) {
                final CheckoutProxy proxy = getProxy(checkoutArtifact);
                buildReuseContainer(proxy, causedProxy);

                reusedProxies.add(causedProxy);
            }
        }

        return reusedProxies;
    }

    /**
     * Without an existing container, a new one is started holding the reusing proxy first, then
     * the reused proxy is added to it.
     */
    private static void buildReuseContainer(final CheckoutProxy proxy, final CheckoutProxy reusedProxy) {
        CheckoutReuseContainer reuseContainer = proxy.getReuseContainer();
        if (reuseContainer == null) {
            reuseContainer = new CheckoutReuseContainer();
            reuseContainer.addReuse(proxy);
        }

        reuseContainer.addReuse(reusedProxy);
    }

    public void setReferenceToParentProxy(MDFObject child, String parentReference) {
        final CheckoutProxy checkoutProxy = createCheckoutProxy(child);
        checkoutProxy.setParentReference(parentReference);
    }

    /**
     * Both proxies are created before the checks, so they stay registered even when null is
     * returned. Example: if B already has a Parent cause pointing to A, addCausedProxy(A, B,
     * Reused) adds nothing and returns null.
     */
    public CheckoutProxy addCausedProxy(MDFObject from, MDFObject to, CheckoutType causeType) {
        final CheckoutProxy checkoutProxy = createCheckoutProxy(from);
        final CheckoutProxy causedProxy = createCheckoutProxy(to);
        if (_rootCheckouts.contains(causedProxy)) {
            return null;
        }

        if (causedProxy.getCauses()
            .stream()
            .anyMatch(c -> c.getToCheckout() == checkoutProxy && c.getTypeOfCheckout() == CheckoutType.Parent)) {
            return null;
        }

        checkoutProxy.addCause(causeType, causedProxy);

        return causedProxy;
    }

    private List<CheckoutProxy> createCheckoutProxies(final Collection<MDFObject> causedCheckouts) {
        return causedCheckouts.stream()
            .map(m -> createCheckoutProxy(m))
            .collect(Collectors.toList());
    }

    /**
     * computeIfAbsent calls internalCreate only for an unknown XMI ID, so the "modelElement" event
     * fires once per proxy.
     */
    private CheckoutProxy createCheckoutProxy(final MDFObject mdfObject) {
        return _modelElements.computeIfAbsent(mdfObject.getXMIID(), k -> internalCreate(mdfObject));
    }

    private CheckoutProxy internalCreate(final MDFObject mdfObject) {
        final CheckoutProxy checkoutProxy = new CheckoutProxy(this, mdfObject);
        // Objects that are not MDF container roots get empty target branch and revision; container
        // roots keep what the constructor sets.
        if (!mdfObject.mdfIsMDFContainerRoot()) {
            checkoutProxy.setTargetBranch("");
            checkoutProxy.setTargetRevision("");
        }

        firePropertyChanged(this, "modelElement", null, checkoutProxy);
        return checkoutProxy;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Package-visible so proxies can publish their own changes through the model's listeners.
     */
    void firePropertyChanged(Object source, String propertyName, Object oldValue, Object newValue) {
        final PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
        _propertyChangeSupport.firePropertyChange(event);
    }

    @Override
    public CheckoutProxy getProxy(final MDFObject mdfObject) {
        return getProxyByXmiid(mdfObject.getXMIID());
    }

    @Override
    public CheckoutProxy getProxyByXmiid(String xmiid) {
        return _modelElements.get(xmiid);
    }

    public void addReuse(MDFObject reusedBy, MDFObject reuse) {
        final CheckoutProxy proxy = createCheckoutProxy(reusedBy);
        final CheckoutProxy reuseProxy = createCheckoutProxy(reuse);

        buildReuseContainer(proxy, reuseProxy);
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    /**
     * Not meant to be used by clients, but by the proxy
     */
    protected void addBranchUUID2CheckoutProxyMapping(CheckoutProxy checkoutProxy, String targetBranchUUID) {
        _branchUUID2Elements.put(targetBranchUUID, checkoutProxy);
    }

    /**
     * Each proxy mapped to the UUID takes the new name, and its event carries the proxy's previous
     * name returned by setTargetBranch; _branchUUID2Name is not touched here.
     */
    public void updateBranchName(final String branchUUID, final String branchName) {
        final List<CheckoutProxy> proxies = (List<CheckoutProxy>) _branchUUID2Elements.get(branchUUID);
        proxies.forEach(p -> {
            final String oldValue = p.setTargetBranch(branchName);
            firePropertyChanged(p, "targetBranch", oldValue, branchName);
        });
    }

    /**
     * Unlike updateBranchName, proxies are not modified; only the name map changes, and every
     * event reuses the map's previous value (null the first time a UUID is named).
     */
    public void setBranchName(final String targetBranchUUID, final String targetBranch) {
        final String oldValue = _branchUUID2Name.put(targetBranchUUID, targetBranch);
        final List<CheckoutProxy> proxies = (List<CheckoutProxy>) _branchUUID2Elements.get(targetBranchUUID);
        proxies.forEach(p -> firePropertyChanged(p, "targetBranch", oldValue, targetBranch));
    }

    public String getBranchName(String branchUUID) {
        return _branchUUID2Name.get(branchUUID);
    }

    public Set<String> getRequiredArtifacts() {
        return Collections.unmodifiableSet(_requiredArtifacts);
    }

    /**
     * Move the element with the {@code oldXmiid} to {@code newXmiid}
     *
     * @param oldXmiid
     *            the old XMI ID (= the current XMI ID of the {@link CheckoutProxy} in the model)
     * @param newXmiid
     *            the new XMI ID (=the new target of the {@link CheckoutProxy}
     */
    public void updateXmiid(String oldXmiid, String newXmiid) {
        // A null new ID leaves the model unchanged.
        if (newXmiid == null) {
            return;
        }

        // The proxy is re-keyed and its reference updated so later getProxyByXmiid(newXmiid) finds
        // it; parent references below are redirected even when no proxy had oldXmiid.
        CheckoutProxy existingProxy = _modelElements.remove(oldXmiid);
        if (existingProxy != null) {
            existingProxy.setRefXmiid(newXmiid);
            _modelElements.put(newXmiid, existingProxy);
        }

        _modelElements.values()
            .stream()
            .filter(p -> Objects.equals(p.getParentReference(), oldXmiid))
            .forEach(p -> p.setParentReference(newXmiid));
    }

    /**
     * Deserialization leaves the model with a fresh PropertyChangeSupport that has no listeners.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    @Override
    public String toString() {
        // With MULTILINE, ^(.*)$ matches each line of a proxy's text, so replaceAll indents every
        // line by four spaces: "a\nb" becomes "    a\n    b".
        final Pattern pattern = Pattern.compile("^(.*)$", Pattern.MULTILINE);
        final StringBuilder result = new StringBuilder();
        result.append("CheckOut-Model {").append("\n");
        result.append("  comment: \"").append(_comment).append("\"").append("\n");
        result.append("  rootCheckouts [").append("\n");
        for (final CheckoutProxy root : _rootCheckouts) {
            result.append("    xmiid: \"").append(root.getRefXmiid()).append("\"").append("\n");
        }
        result.append("  ]").append("\n");
        result.append("  modelElements [").append("\n");
        for (final Map.Entry<String, CheckoutProxy> element : _modelElements.entrySet()) {
            result.append("    ").append(element.getKey()).append(" -> ").append("\n");
            result.append(pattern.matcher(element.getValue().toString()).replaceAll("    $1")).append("\n");
        }
        result.append("  ]").append("\n");
        result.append("}");

        return result.toString();
    }

    @Override
    public void write(ObjectOutput objectOutput) throws IOException {
        // A flag precedes the comment because writeUTF cannot write null; read only reads the text
        // when the flag is true.
        if (_comment != null) {
            objectOutput.writeBoolean(true);
            objectOutput.writeUTF(_comment);
        } else {
            objectOutput.writeBoolean(false);
        }

        objectOutput.writeObject(_branchUUID2Name);
        objectOutput.writeObject(_noReadAccessRequiresCheckinProxies);
        // The count lets read know how many proxies follow; all proxy data is written before any
        // relations so read can resolve relations once every proxy exists.
        objectOutput.writeInt(_modelElements.size());
        for (final CheckoutProxy proxy : _modelElements.values()) {
            proxy.writeInternal(objectOutput);
        }

        // Identity maps shared across every proxy's writeRelations call, so entries recorded for
        // one proxy are visible when writing the next; read mirrors them with Integer-keyed maps.
        final Map<CheckoutReuseContainer, Integer> reuseContainers = new IdentityHashMap<>();
        final Map<ICheckoutCause, Integer> causes = new IdentityHashMap<>();

        for (final CheckoutProxy proxy : _modelElements.values()) {
            // The XMI ID comes first so read can find the proxy before reading its relations.
            objectOutput.writeUTF(proxy.getRefXmiid());
            proxy.writeRelations(objectOutput, reuseContainers, causes);
        }

        // Roots are written only as XMI IDs and resolved against _modelElements on read.
        objectOutput.writeInt(_rootCheckouts.size());
        for (final CheckoutProxy proxy : _rootCheckouts) {
            objectOutput.writeUTF(proxy.getRefXmiid());
        }

        objectOutput.writeInt(_requiredArtifacts.size());
        for (final String xmiid : _requiredArtifacts) {
            objectOutput.writeUTF(xmiid);
        }
    }

    /**
     * Consumes exactly the order write produces. Proxies and roots are added to the existing
     * collections, while the comment, branch names, no-read-access proxies and required artifacts
     * are replaced.
     */
    public void read(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        if (objectInput.readBoolean()) {
            _comment = objectInput.readUTF();
        }

        _branchUUID2Name = (Map<String, String>) objectInput.readObject();
        _noReadAccessRequiresCheckinProxies = (Collection<MDFNoReadAccessProxy>) objectInput.readObject();

        int numberOfProxies = objectInput.readInt();
        for (int i = 0; i < numberOfProxies; i++) {
            // The proxy is built without an MDF object; readInternal supplies the XMI ID used as
            // its key and the branch UUID used to rebuild _branchUUID2Elements.
            final CheckoutProxy proxy = new CheckoutProxy(this);
            proxy.readInternal(objectInput);
            _modelElements.put(proxy.getRefXmiid(), proxy);
            if (proxy.getTargetBranchUUID() != null) {
                _branchUUID2Elements.put(proxy.getTargetBranchUUID(), proxy);
            }
        }

        final Map<Integer, CheckoutReuseContainer> reuseContainers = new HashMap<>();
        final Map<Integer, CheckoutCause> causes = new HashMap<>();

        // This second pass starts only after every proxy is registered, so relations can refer to
        // any proxy.
        for (int i = 0; i < numberOfProxies; i++) {
            final CheckoutProxy proxy = _modelElements.get(objectInput.readUTF());
            proxy.readRelations(objectInput, reuseContainers, causes);
        }

        numberOfProxies = objectInput.readInt();
        for (int i = 0; i < numberOfProxies; i++) {
            _rootCheckouts.add(_modelElements.get(objectInput.readUTF()));
        }

        _requiredArtifacts = new HashSet<>();
        final int numberOfRequiredArtifacts = objectInput.readInt();
        for (int i = 0; i < numberOfRequiredArtifacts; i++) {
            _requiredArtifacts.add(objectInput.readUTF());
        }
    }

    /**
     * True only when no proxy exists; roots are always model elements, so they count as well.
     */
    public boolean isEmpty() {
        return _modelElements.isEmpty();
    }

    public void setAggregationCollection(CheckoutAggregationCollection aggregationCollection) {
        _aggregationCollection = aggregationCollection;
    }

    public CheckoutAggregationCollection getAggregationCollection() {
        return _aggregationCollection;
    }

    // rethrows any throwable (including checked ones from close()) without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
