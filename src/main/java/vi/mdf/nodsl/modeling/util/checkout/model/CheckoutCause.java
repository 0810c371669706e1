package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.checkout.model.CheckoutType;
import aquintos.mdf.checkout.model.ICheckoutCause;
import aquintos.mdf.checkout.model.ICheckoutProxy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 * Protokolliert, auf welche Weise ein Proxy ausgecheckt wurde: die Art des Checkouts, den auszucheckenden Proxy und
 * den Proxy, der den Checkout verursacht hat.
 */
public class CheckoutCause implements ICheckoutCause {

    /** der Grund für den Checkout */
    private CheckoutType _typeOfCheckout;

    /** Der auszucheckende Proxy */
    private ICheckoutProxy _toCheckout;

    /** Der Proxy, welcher den "aktuellen" Grund lieferte. */
    private ICheckoutProxy _causingProxy;

    /**
     * Leerer Konstruktor, die Felder werden über {@link #read(ObjectInput, CheckoutModel)} gesetzt.
     */
    CheckoutCause() {
    }

    /**
     * Legt die Ursache an und registriert sie beim auszucheckenden Proxy.
     *
     * @param typeOfCheckout causing CheckOutType
     * @param toCheckout the proxy to check out
     * @param causingProxy the causing proxy
     */
    public CheckoutCause(final CheckoutType typeOfCheckout, final ICheckoutProxy toCheckout, final ICheckoutProxy causingProxy) {
        _typeOfCheckout = typeOfCheckout;
        _toCheckout = toCheckout;
        _causingProxy = causingProxy;
        // The fields are set before registering, so the proxy receives a complete cause.
        // toCheckout must not be null.
        toCheckout.addCausedBy(this);
    }

    /**
     * Liefert den Grund für den Checkout
     *
     * @return der Grund für den Checkout
     */
    @Override
    public CheckoutType getTypeOfCheckout() {
        return _typeOfCheckout;
    }

    /**
     * @return Der Proxy, welcher ausgecheckt wurde.
     */
    @Override
    public ICheckoutProxy getToCheckout() {
        return _toCheckout;
    }

    /**
     * @return Der Proxy, welcher den aktuellen Grund für den Checkout lieferte.
     */
    public ICheckoutProxy getCausingProxy() {
        return _causingProxy;
    }

    @Override
    public String toString() {

        final StringBuilder result = new StringBuilder();

        result.append("CheckOutCause {").append("\n");
        result.append("  type: ").append(_typeOfCheckout).append("\n");
        // Both proxies must be non-null here, as in write.
        result.append("  to checkout: ").append(_toCheckout.getRefXmiid()).append("\n");
        result.append("  causing proxy: ").append(_causingProxy.getRefXmiid()).append("\n");
        result.append("}");

        return result.toString();
    }

    @Override
    public int hashCode() {
        // Hash and equality cover all three fields. Because read changes them, a cause must not be
        // read into while it is held in a hash-based collection.
        return Objects.hash(_typeOfCheckout, _toCheckout, _causingProxy);
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so a subclass instance is never equal to a CheckoutCause.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final CheckoutCause other = (CheckoutCause) obj;

        if (_typeOfCheckout != other._typeOfCheckout) {
            return false;
        }
        if (!Objects.equals(_toCheckout, other._toCheckout)) {
            return false;
        }
        if (!Objects.equals(_causingProxy, other._causingProxy)) {
            return false;
        }

        return true;
    }

    /**
     * Order and format must match read: the type as a serialized object, then both proxies as
     * XMIIDs. writeUTF fails for strings over 65535 encoded bytes.
     */
    void write(final ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(_typeOfCheckout);
        objectOutput.writeUTF(_toCheckout.getRefXmiid());
        objectOutput.writeUTF(_causingProxy.getRefXmiid());
    }

    /**
     * Proxies are looked up by XMIID in the given model rather than deserialized. Unlike the
     * public constructor, read does not register the cause with the proxy.
     */
    void read(final ObjectInput objectInput, CheckoutModel model) throws IOException, ClassNotFoundException {
        _typeOfCheckout = (CheckoutType) objectInput.readObject();
        _toCheckout = model.getProxyByXmiid(objectInput.readUTF());
        _causingProxy = model.getProxyByXmiid(objectInput.readUTF());
    }
}
