package vi.mdf.nodsl.modeling.util.checkout;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Mutable holder. The sets are kept as given, so later changes made by the caller show through the
 * getters.
 */
public class RemoteCheckoutResult {

    private int _numberOfArtifacts;
    private Set<String> _rootXmiids;
    private Set<String> _requiredArtifacts;
    /**
     * A result whose status was never set reports OK.
     */
    private IStatus _status = Status.OK_STATUS;

    /**
     * Setzt die Anzahl der Artefakte.
     *
     * @param numberOfArtifacts Anzahl der Artefakte
     */
    public void setNumberOfArtifacts(int numberOfArtifacts) {
        _numberOfArtifacts = numberOfArtifacts;
    }

    /**
     * Liefert die Anzahl der Artefakte.
     *
     * @return Anzahl der Artefakte
     */
    public int getNumberOfArtifacts() {
        return _numberOfArtifacts;
    }

    /**
     * Setzt die Menge der Root-XMIIDs.
     *
     * @param rootXmiids Die Menge der relevanten XMIIDs
     */
    public void setRootXmiids(Set<String> rootXmiids) {

        _rootXmiids = rootXmiids;
    }

    /**
     * Liefert die Menge der Root-XMIIDs, oder eine leere Menge, falls keine gesetzt ist.
     *
     * @return Die Menge der relevanten XMIIDs
     */
    public Set<String> getRootXmiids() {
        // An unset value reads as an immutable empty set. Callers need no null check but must not
        // add to it.
        if (_rootXmiids == null) {
            return Collections.emptySet();
        }

        return _rootXmiids;
    }

    /**
     * Setzt die Menge der erforderlichen Artefakte.
     *
     * @param requiredArtifacts Die Menge der relevanten XMIIDs
     */
    public void setRequiredArtifacts(Set<String> requiredArtifacts) {

        _requiredArtifacts = requiredArtifacts;
    }

    /**
     * Liefert die Menge der erforderlichen Artefakte, oder eine leere Menge, falls keine gesetzt ist.
     *
     * @return Die Menge der relevanten XMIIDs
     */
    public Set<String> getRequiredArtifacts() {
        if (_requiredArtifacts == null) {
            return Collections.emptySet();
        }

        return _requiredArtifacts;
    }

    /**
     * Creates an empty result
     *
     * @return Ergebnis
     */
    public static RemoteCheckoutResult createEmpty() {

        RemoteCheckoutResult result = new RemoteCheckoutResult();

        result._numberOfArtifacts = 0;
        // Required artifacts stay null here, which the getter still turns into an empty set. The
        // status stays OK.
        result._rootXmiids = Collections.emptySet();
        return result;
    }

    /**
     * Setzt den Status des Ergebnisses.
     *
     * @param status Der Status
     */
    public void setStatus(IStatus status) {

        _status = status;
    }

    /**
     * Liefert den Status des Ergebnisses. <b>Achtung:</b> Prüfen Sie dieses Ergebnis mit {@link IStatus#isOK()}.
     *
     * @return Der Status
     */
    public IStatus getStatus() {
        return _status;
    }
}
