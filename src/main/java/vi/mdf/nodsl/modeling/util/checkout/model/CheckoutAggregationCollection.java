package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Sammelt alle {@link MDFObject Instanz}-{@link MDFObject Typ}-Paare und speichert auch die Relation zwischen {@link MDFObject Instanz} und {@link MDFObject Typ}.
 */
public class CheckoutAggregationCollection {

    /**
     * Ordnet jeder {@link MDFObject Instanz} je Rollenname der Instanzbeziehung die Menge ihrer {@link MDFObject Typen} zu.
     */
    private Map<MDFObject, Map<String, Collection<MDFObject>>> _aggregations;

    /**
     * Standard Konstruktor.
     */
    public CheckoutAggregationCollection() {
        _aggregations = new HashMap<>();
    }

    /**
     * Hinzufügen eines Instanz-Typ-Paares zur Sammlung.
     *
     * @param type ein {@link MDFObject Typ}
     * @param roleName der Name der Rolle in der Instanzbeziehung
     * @param instance eine {@link MDFObject Instanz}
     * @return {@code true}, wenn das Instanz-Typ-Paar neu eingefügt wurde
     */
    public boolean addInstance(final MDFObject type, final String roleName, final MDFObject instance) {

        // The nested map and set are created on first use. Adding the same type, role and instance
        // again leaves the collection unchanged and returns false.
        final Map<String, Collection<MDFObject>> processedInstances = _aggregations.computeIfAbsent(instance, k -> new HashMap<>());

        Collection<MDFObject> set = processedInstances.computeIfAbsent(roleName, k -> new HashSet<>());

        return set.add(type);
    }

    /**
     * Liefert die Paare aus {@link MDFObject Typ} und künftigem Wiederverwendungsobjekt einer Instanz, für die beim
     * Wiederverwendungsobjekt kein entsprechender Typ vorhanden ist.
     *
     * @param checkoutModel das Checkout-Modell, dessen Proxys verglichen werden
     * @return collection mit fehlenden {@link MDFObject Typ} - {@link MDFObject Wiederverwendungsobjekt} - Paaren
     */
    public Collection<Pair<MDFObject, MDFObject>> getMissingCheckouts(ICheckoutModelAccess checkoutModel) {

        final Collection<Pair<MDFObject, MDFObject>> missingInCheckout = new HashSet<>();

        // A pair is reported for each future reuse of an instance combined with each type of that
        // instance, under each role, for which the reuse has no counterpart under the same role
        // name.
        for (final Map.Entry<MDFObject, Map<String, Collection<MDFObject>>> aggregationEntry : _aggregations.entrySet()) {
            final MDFObject instance = aggregationEntry.getKey();
            final Set<MDFObject> futureReuses = findFutureReuses(instance, checkoutModel);

            final Map<String, Collection<MDFObject>> typeInfo = aggregationEntry.getValue();
            for (final MDFObject futureReuse : futureReuses) {
                for (final Map.Entry<String, Collection<MDFObject>> typeEntry : typeInfo.entrySet()) {
                    for (final MDFObject type : typeEntry.getValue()) {
                        if (!hasCorrespondingType(futureReuse, typeEntry.getKey(), type, checkoutModel)) {
                            missingInCheckout.add(new Pair<>(type, futureReuse));
                        }
                    }
                }
            }
        }

        return missingInCheckout;
    }

    private Set<MDFObject> findFutureReuses(final MDFObject instance, ICheckoutModelAccess checkoutModel) {

        final Set<MDFObject> currentReuses = MDFObjectUtil.getReUsesOfObject(instance, false);

        final Set<MDFObject> futureReuses = new HashSet<>();
        for (final MDFObject currentReuse : currentReuses) {
            // Keeps only reuses that stay reuses after checkout: both roots must end on the same
            // target branch and revision, or both must have no proxy.
            if (isReuseAfterCheckout(instance, currentReuse, checkoutModel)) {
                futureReuses.add(currentReuse);
            }
        }

        return futureReuses;
    }

    /**
     * Prüft, ob ein Wiederverwendungsobjekt ein Pendant zu einem Typen besitzt.
     *
     * @param instanceReuse ein {@link MDFObject Wiederverwendungsobjekt}
     * @param relation der Name der Rolle in der Instanzbeziehung
     * @param type {@link MDFObject Typ} für den ein Partner zu finden ist
     * @param checkoutModel das Checkout-Modell
     * @return {@code true} wenn ein {@link MDFObject Typ} gefunden wurde, der Gegenstück ist
     */
    private boolean hasCorrespondingType(final MDFObject instanceReuse, final String relation, MDFObject type, ICheckoutModelAccess checkoutModel) {

        // A reuse never added as an instance, or lacking this role, yields an empty collection, so
        // every type of the instance is reported missing for it. These defaults are not stored.
        final Map<String, Collection<MDFObject>> map = _aggregations.getOrDefault(instanceReuse, new HashMap<>());
        final Collection<MDFObject> collection = map.getOrDefault(relation, new HashSet<>());

        if (collection.contains(type)) {
            return true;
        }

        // Besides the very same type, a type counts as a counterpart if it sits in a container of
        // the same container type and its root proxy ends on the same state as the type's root.
        for (final MDFObject possibleType : collection) {
            if (isReuse(type, possibleType) && isReuseAfterCheckout(type, possibleType, checkoutModel)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prüft, ob beide Objekte in Containern desselben Containertyps liegen.
     *
     * @param type ein {@link MDFObject}
     * @param possibleType ein {@link MDFObject}
     * @return {@code true} wenn die Containertypen beider Objekte identisch sind
     */
    private boolean isReuse(final MDFObject type, final MDFObject possibleType) {

        // Container types are compared by reference, not with equals.
        if (type.mdfGetMDFContainer().mdfGetContainerType() == possibleType.mdfGetMDFContainer().mdfGetContainerType()) {
            return true;
        }

        return false;
    }

    /**
     * Prüft, ob die Proxys der Roots beider Objekte nach dem Checkout auf denselben Stand zeigen.
     *
     * @param artifact ein {@link MDFObject}
     * @param reuseToCheck ein {@link MDFObject}
     * @param checkoutModel das Checkout-Modell
     * @return {@code true} wenn beide Proxys denselben Ziel-Branch und dieselbe Ziel-Revision besitzen oder beide Roots keinen Proxy haben
     */
    private boolean isReuseAfterCheckout(final MDFObject artifact, final MDFObject reuseToCheck, ICheckoutModelAccess checkoutModel) {

        final MDFObject artifactRoot = artifact.mdfGetMDFContainer().mdfGetRoot();
        final MDFObject reuseToCheckRoot = reuseToCheck.mdfGetMDFContainer().mdfGetRoot();

        final ICheckoutProxy instanceProxy = checkoutModel.getProxy(artifactRoot);
        final ICheckoutProxy reuseProxy = checkoutModel.getProxy(reuseToCheckRoot);

        // Two roots without a proxy count as matching. A proxy on only one side never matches.
        if (reuseProxy == null && instanceProxy == null) {
            return true;
        } else if (instanceProxy != null && reuseProxy != null) {
            // Objects.equals treats two null branch UUIDs or two null revisions as equal.
            if (Objects.equals(instanceProxy.getTargetBranchUUID(), reuseProxy.getTargetBranchUUID()) && Objects.equals(instanceProxy.getTargetRevision(), reuseProxy.getTargetRevision())) {
                return true;
            }
            return false;
        }
        return false;
    }
}
