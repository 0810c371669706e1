/*
 * SAX handler for the XMI extension section. Each start element is sent by its local name to a
 * reader that collects the attributes it needs by qualified name and applies them to the bridge's
 * outermost package. Any name that is not recognized is kept as a generic MDF extension. Missing
 * required attributes, and an XMIID that resolves to no object, are recorded with addError as
 * CORRUPT_XML, and parsing goes on. Branch names registered from Branch2UUID elements are what
 * processChangedBranches later looks up for derived branch uuids.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.collections.AbstractMultiValueMap;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.status.ResultStatus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.extension.DefaultMDFExtension;

public class MDFXMIReaderExtensionHandler extends AbstractMDFXMIReaderHandler {

    private final IMDFModelBridge<?, ?, ?> _bridge;
    /**
     * Original uuid to its replacement uuids; a set per key, so a replacement repeated for the
     * same original is kept once.
     */
    private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
    /**
     * Uuid to branch name as read from Branch2UUID; the value is null when the branch attribute is
     * missing or empty.
     */
    private Map<String, String> _uuid2Branch = new HashMap<>();

    public MDFXMIReaderExtensionHandler(final IMDFModelBridge<?, ?, ?> bridge) {
        _bridge = bridge;
    }

    @Override
    public void startElement(final String theNamespaceUri, final String theLocalName, final String theQName,
            final Attributes theAttributes) throws SAXException {
        // Tests run in this order and the first match wins; all name tests are exact and
        // case-sensitive.
        if (isXMIExtensionUUIDToBranch(theLocalName)) {
            readUUIDToBranchExtension(theAttributes);
        } else if (isXMIExtensionContextUUIDReplacements(theLocalName)) {
            readContextUUIDReplacementsExtension(theAttributes);
        } else if (isXMIExtensionUUIDToCheckout(theLocalName)) {
            readUUIDToCheckoutExtension(theAttributes);
        } else if (isXMIExtensionXMIIDToCheckout(theLocalName)) {
            readXMIIDToCheckoutExtension(theAttributes);
        } else if (isXMIExtensionPrimaryLanguge(theLocalName)) {
            readPrimaryLanguage(theAttributes);
        } else {
            // any other extension is stored as generic MDF extension
            readMDFExtension(theLocalName, theAttributes);
        }
    }

    /**
     * Takes the last value of each attribute if it repeats, turns the xmiid value through getXMIID
     * before the lookup, and treats the object as checked out unless the flag is exactly "false";
     * for example "FALSE" or a missing flag both give true.
     */
    private void readXMIIDToCheckoutExtension(final Attributes theAttributes) {
        final int attributeCount = theAttributes.getLength();
        String xmiid = null;
        boolean checkedOut = true;

        String checkoutString = null;
        for (int attrib = 0; attrib < attributeCount; ++attrib) {
            if ("xmiid".equals(theAttributes.getQName(attrib))) {
                xmiid = getXMIID(theAttributes.getValue(attrib));
            } else if ("checkedOut".equals(theAttributes.getQName(attrib))) {
                checkoutString = theAttributes.getValue(attrib);
                checkedOut = !Boolean.FALSE.toString().equals(checkoutString);
            }
        }
        if (xmiid == null) {
            addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(
                    MessageFormat.format("Missing xmiid/checkOutFlag in xmi.extensions: xmiid = <null>, checkedout = {0}", checkoutString))); //$NON-NLS-1$
        } else {
            final MDFObject object = _bridge.getGenericExtend().getElementByXmiId(xmiid);
            if (object != null) {
                object.setCheckoutStatus(checkedOut);
            } else {
                // Unlike the uuid variant, an xmiid that matches no object is reported as an
                // error.
                addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(
                        MessageFormat.format("Could not find artifact for XMIID {0} to set flag, checkedout = {1}", //$NON-NLS-1$
                                xmiid, checkoutString)));
            }
        }
    }

    /**
     * Same flag rule as the xmiid variant, but the uuid is used as read, and a uuid with no
     * matching object is skipped without an error.
     */
    private void readUUIDToCheckoutExtension(final Attributes theAttributes) {
        final int attributeCount = theAttributes.getLength();
        String uuid = null;
        boolean checkedOut = true;
        String checkoutString = null;
        for (int attrib = 0; attrib < attributeCount; ++attrib) {
            if ("uuid".equals(theAttributes.getQName(attrib))) {
                uuid = theAttributes.getValue(attrib);
            } else if ("checkedOut".equals(theAttributes.getQName(attrib))) {
                // we want to read invalid values (i.e. not "true" or "false")
                // as checkedout = true
                // therefore check for "false" here instead of negating "true"
                checkoutString = theAttributes.getValue(attrib);
                checkedOut = !Boolean.FALSE.toString().equals(checkoutString);
            }
        }
        if (uuid == null) {
            addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(
                    MessageFormat.format("Missing uuid/checkOutFlag in xmi.extensions: uuid = <null>, checkedout = {0}", checkoutString))); //$NON-NLS-1$
        } else {
            final MDFObject object = _bridge.getGenericExtend().getElementByUUID(uuid);
            if (object != null) {
                object.setCheckoutStatus(checkedOut);
            }
        }
    }

    private void readContextUUIDReplacementsExtension(final Attributes theAttributes) {
        final int attributeCount = theAttributes.getLength();
        String originalUUID = null;
        String replacementUUID = null;
        for (int attrib = 0; attrib < attributeCount; ++attrib) {
            if ("originaluuid".equals(theAttributes.getQName(attrib))) {
                originalUUID = theAttributes.getValue(attrib);
            } else if ("replacementuuid".equals(theAttributes.getQName(attrib))) {
                replacementUUID = theAttributes.getValue(attrib);
            }
        }
        // Both uuids are required; when either is missing nothing is registered and the error
        // message shows the values that were read.
        if (replacementUUID == null || originalUUID == null) {
            addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(
                    MessageFormat.format("Missing original-uuid/replacement-uuid in xmi.extensions: uuid = {0}, branch = {1}", //$NON-NLS-1$
                            originalUUID, replacementUUID)));
        } else {

            // register the replacement uuid mapping
            _contextUUIDToReplacement.put(originalUUID, replacementUUID);

            // if both containers already exist, add the replacement to the replacements map in the package
            if (_bridge.getGenericExtend().getReusedContainerByUUID(replacementUUID) != null
                    && _bridge.getGenericExtend().getReusedContainerByUUID(originalUUID) != null) {
                // Reaches the package only when both uuids already resolve to reused containers;
                // otherwise the mapping exists only in the local map.
                _bridge.getGenericExtend().addContextUUIDReplacementFor(originalUUID, replacementUUID);
            }
        }
    }

    /**
     * A missing uuid is an error; a missing branch attribute is not, and the uuid is then
     * registered with a null branch name.
     */
    private void readUUIDToBranchExtension(final Attributes theAttributes) {
        final int attributeCount = theAttributes.getLength();
        String uuid = null;
        String branch = null;
        for (int attrib = 0; attrib < attributeCount; ++attrib) {
            if ("uuid".equals(theAttributes.getQName(attrib))) {
                uuid = theAttributes.getValue(attrib);
            } else if ("branch".equals(theAttributes.getQName(attrib))) {
                branch = theAttributes.getValue(attrib);
                if (branch.length() == 0) {
                    // An empty branch attribute is stored as null, the same as when the attribute
                    // is missing.
                    branch = null;
                }
            }
        }
        if (uuid == null) {
            addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(
                    MessageFormat.format("Missing uuid in xmi.extensions: branch = {0}", branch))); //$NON-NLS-1$
        } else {
            _bridge.getGenericExtend().addBranchUuid2Name(uuid, branch);
            // Kept locally as well as in the package, with the same possibly null branch name.
            _uuid2Branch.put(uuid, branch);
        }
    }

    private void readPrimaryLanguage(final Attributes theAttributes) {
        for (int attrib = 0; attrib < theAttributes.getLength(); ++attrib) {
            if ("language".equals(theAttributes.getQName(attrib))) {
                // Locale.Builder parses the value as a BCP 47 language tag and throws
                // IllformedLocaleException for a malformed tag; if the attribute repeats, the last
                // value is the one left set.
                final Locale primaryLocale = new Locale.Builder().setLanguageTag(theAttributes.getValue(attrib)).build();
                _bridge.getGenericExtend().getLocalizationSupport().setPrimaryLocale(() -> primaryLocale);
            }
        }
    }

    /**
     * Copies every attribute by qualified name, so a repeated name keeps its last value; the cast
     * requires the bridge's outermost package to implement IInternalMDFOutermostPackage.
     */
    private void readMDFExtension(final String extensionName, final Attributes theAttributes) {
        final Map<String, String> extensionAttributes = new HashMap<>();
        for (int attrib = 0; attrib < theAttributes.getLength(); ++attrib) {
            extensionAttributes.put(theAttributes.getQName(attrib), theAttributes.getValue(attrib));
        }
        ((IInternalMDFOutermostPackage) _bridge.getGenericExtend())
                .addMDFExtension(new DefaultMDFExtension(extensionName, extensionAttributes));
    }

    @SuppressFBWarnings(value = "RpC_REPEATED_CONDITIONAL_TEST", justification = "constants have the same value; compiler inserts the constants")
    public static boolean isXMIExtensionContextUUIDReplacements(final String theLocalName) {
        if (!"ContextUUIDReplacements".equals(theLocalName) && //$NON-NLS-1$
                !"ContextUUIDReplacements".equals(theLocalName)) { //$NON-NLS-1$
            return false;
        }
        return true;
    }

    @SuppressFBWarnings(value = "RpC_REPEATED_CONDITIONAL_TEST", justification = "constants have the same value; compiler inserts the constants")
    private static boolean isXMIExtensionXMIIDToCheckout(final String theLocalName) {
        if (!"XMIID2CheckoutStatus".equals(theLocalName) && //$NON-NLS-1$
                !"XMIID2CheckoutStatus".equals(theLocalName)) { //$NON-NLS-1$
            return false;
        }
        return true;
    }

    @SuppressFBWarnings(value = "RpC_REPEATED_CONDITIONAL_TEST", justification = "constants have the same value; compiler inserts the constants")
    private static boolean isXMIExtensionUUIDToCheckout(final String theLocalName) {
        // Accepts the name both with and without the "UML:" prefix.
        if (!"UML:UUID2CheckoutStatus".equals(theLocalName) && //$NON-NLS-1$
                !"UUID2CheckoutStatus".equals(theLocalName)) { //$NON-NLS-1$
            return false;
        }
        return true;
    }

    @SuppressFBWarnings(value = "RpC_REPEATED_CONDITIONAL_TEST", justification = "constants have the same value; compiler inserts the constants")
    public static boolean isXMIExtensionUUIDToBranch(final String theLocalName) {
        if (!"Branch2UUID".equals(theLocalName) && !"Branch2UUID".equals(theLocalName)) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        return true;
    }

    private static boolean isXMIExtensionPrimaryLanguge(final String theLocalName) {
        return "primaryLanguage".equals(theLocalName);
    }

    @Override
    public IMDFModelBridge<?, ?, ?> getBridge() {
        return _bridge;
    }

    /**
     * Registers each new branch uuid under the name of the branch it was derived from.
     *
     * @param changedBranches Map of original branch uuids to the new branch uuids derived from them.
     */
    public void processChangedBranches(final IMultiValueMap<String, String> changedBranches) {
        // Each new uuid gets the name of the branch it came from, as the package already knows it,
        // so the original branch names must be registered before this is called.
        MDFOutermostPackage outermostPackage = _bridge.getGenericExtend();

        for (final String originalBranch : changedBranches.keySet()) {
            final String branchName = outermostPackage.getBranchName(originalBranch);
            for (final String newBranch : changedBranches.get(originalBranch)) {
                outermostPackage.addBranchUuid2Name(newBranch, branchName);
            }
        }
    }

    @Override
    public void contentFinished() {
    }

}
