package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.filter.IFilterExtension;

/**
 * Retrieves all loaded instances of a class below all loaded instances of the given parent
 * classes, optionally filtered.
 */
public class AllInstancesProvider {
    /**
     * Every lookup in getAllInstances runs against this package.
     */
    private MDFOutermostPackage _outermostPackage;
    /** The parent classes to get the objects from. */
    private Collection<Class<? extends MDFClass<? extends MDFObject>>> _parents;
    /** The class filtering the objects to return. */
    protected Class<? extends MDFClass<? extends MDFObject>> _clazz;

    private IFilterExtension _filter = null;

    /**
     * Construct a AllInstancesProvider that auto-filters nothing.
     *
     * @param outermostPackage the package to search in
     * @param parent the parent class
     * @param clazz the class of the instances to return
     */
    public AllInstancesProvider(MDFOutermostPackage outermostPackage,
            Class<? extends MDFClass<? extends MDFObject>> parent,
            Class<? extends MDFClass<? extends MDFObject>> clazz) {
        this(outermostPackage, parent, clazz, null);
    }

    /**
     * Construct a AllInstancesProvider that compares with the given filter.
     *
     * @param outermostPackage the package to search in
     * @param parent the parent class
     * @param clazz the class of the instances to return
     * @param filter filters objects using the filter, can be null. If the filter returns null for an object,
     * then this object will not be returned.
     */
    public AllInstancesProvider(MDFOutermostPackage outermostPackage,
            Class<? extends MDFClass<? extends MDFObject>> parent, Class<? extends MDFClass<? extends MDFObject>> clazz,
            IFilterExtension filter) {
        // The single parent is wrapped in an immutable singleton collection.
        this(outermostPackage, Collections.singleton(parent), clazz, filter);
    }

    public AllInstancesProvider(MDFOutermostPackage outermostPackage,
            Collection<Class<? extends MDFClass<? extends MDFObject>>> parents,
            Class<? extends MDFClass<? extends MDFObject>> clazz, IFilterExtension filter) {
        this._outermostPackage = outermostPackage;
        // The collection is stored as given, so later changes to it affect later calls of
        // getAllInstances.
        this._parents = parents;
        this._clazz = clazz;
        this._filter = filter;
    }

    /**
     * @return the filtered objects. If no filter is given,
     * all instances will be returned. If a filter is given,
     * objects for which the filter returns null are left out.
     */
    public List<MDFObject> getAllInstances() {
        // There is no deduplication. An object returned for more than one parent instance or
        // parent class is added once for each.
        List<MDFObject> retVal = new ArrayList<>();

        for (Class<? extends MDFClass<? extends MDFObject>> parentClass : _parents) {
            MDFObjectUtil.getAllLoadedOfTypeSafe(_outermostPackage, (Class<? extends MDFClass<MDFObject>>) parentClass).forEach(
                    parent -> MDFObjectUtil.getAllLoadedOfType(_outermostPackage, (Class<? extends MDFClass<MDFObject>>) _clazz, parent).forEach(
                            mdfObject -> {
                                // The filter result only decides inclusion. The original object is
                                // added, not the object the filter returned.
                                MDFObject filter = this.filter(mdfObject);
                                if (filter != null) {
                                    retVal.add(mdfObject);
                                }
                            })
                    );
        }
        return retVal;
    }

    private MDFObject filter(MDFObject mdfObject) {
        if (_filter == null) {
            return mdfObject;
        }
        // A fresh set is passed on each call, so no state is shared between objects. A non-null
        // result that is not an MDFObject throws ClassCastException.
        MDFObject filter = (MDFObject) _filter.filter(mdfObject, new HashSet<>());
        return filter;
    }

}
