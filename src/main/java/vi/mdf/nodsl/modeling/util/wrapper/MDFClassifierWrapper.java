/*
 * Stores a classifier name and a namespace URI as a serializable pair and resolves them against an
 * outermost package's XMI reader to a qualified name, an MDFClass meta object or an MDFObject
 * class. Every resolver returns null when the classifier or the package is null. The namespace URI
 * is used only when the package has namespace support and the URI is non-null; otherwise the
 * lookup goes by local name.
 */
package vi.mdf.nodsl.modeling.util.wrapper;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.Serializable;

import javax.jmi.model.Classifier;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class MDFClassifierWrapper implements Serializable {
    private static final long serialVersionUID = -2390884616613622808L;

    private String _classifier;
    private String _nsURI;

    public MDFClassifierWrapper(String classifier, String nsURI) {
        this._classifier = classifier;
        this._nsURI = nsURI;
    }

    /**
     * Takes the name from the metamodel classifier and its namespace URI from MDFObjectUtil.
     */
    public MDFClassifierWrapper(Classifier classifier) {
        this._classifier = classifier.getName();
        this._nsURI = MDFObjectUtil.getNsURI(classifier);
    }

    public String getClassifier() {
        return _classifier;
    }

    public void setClassifier(String classifier) {
        _classifier = classifier;
    }

    public String getNsURI() {
        return _nsURI;
    }

    public void setNsURI(String nsURI) {
        _nsURI = nsURI;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality requires a non-null, equal classifier; the namespace URIs must be equal or both
        // null.
        if (obj instanceof MDFClassifierWrapper) {
            MDFClassifierWrapper wrapper = (MDFClassifierWrapper) obj;
            // With a null classifier this test fails, so such a wrapper equals nothing, not even
            // itself.
            if (_classifier != null && _classifier.equals(wrapper.getClassifier())) {
                if (_nsURI != null) {
                    return _nsURI.equals(wrapper.getNsURI());
                }
                return wrapper.getNsURI() == null;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (_classifier != null) {
            if (_nsURI != null) {
                // Consistent with equals: equal wrappers share classifier and URI and therefore
                // the same XOR hash.
                return _classifier.hashCode() ^ _nsURI.hashCode();
            }
            return _classifier.hashCode();
        }

        // A null classifier falls back to identity hashing, which matches equals never returning
        // true in that case.
        return super.hashCode();
    }

    public String getQualifiedName(MDFOutermostPackage outermostPackage) {
        if (_classifier != null && outermostPackage != null) {
            if (outermostPackage.hasNamespaceSupport() && _nsURI != null) {
                // Only the part after the last dot is passed, for example "a.b.Foo" becomes "Foo";
                // without a dot, lastIndexOf gives -1 and the whole name is used.
                return outermostPackage.getXMIReader().getQualifiedName(_nsURI,
                        _classifier.substring(_classifier.lastIndexOf('.') + 1));
            }
            // Without namespace support, or without a URI, the stored classifier is returned as
            // the name unchanged.
            return _classifier;
        }
        return null;
    }

    public MDFClass getMDFClass(MDFOutermostPackage outermostPackage) {
        if (_classifier != null && outermostPackage != null) {
            Class<? extends MDFClass> mdfClassClass = null;
            if (outermostPackage.hasNamespaceSupport() && _nsURI != null) {
                // Here, unlike getQualifiedName, the full stored classifier is passed along with
                // the URI.
                mdfClassClass = outermostPackage.getXMIReader().getClassClass(_nsURI, _classifier);
            } else {
                mdfClassClass = outermostPackage.getXMIReader().getClassClass4LocalName(_classifier);
            }
            if (mdfClassClass != null) {
                // The resolved Java class is mapped to its meta object, and a class that is not
                // found yields null.
                return (MDFClass) outermostPackage.getMetaObject(mdfClassClass);
            }
        }
        return null;
    }

    public Class<? extends MDFObject> getMDFObjectClass(MDFOutermostPackage outermostPackage) {
        if (_classifier != null && outermostPackage != null) {
            if (outermostPackage.hasNamespaceSupport() && _nsURI != null) {
                return outermostPackage.getXMIReader().getClass(_nsURI, _classifier);
            } else {
                return outermostPackage.getXMIReader().getClass4LocalName(_classifier);
            }
        }
        return null;
    }
}
