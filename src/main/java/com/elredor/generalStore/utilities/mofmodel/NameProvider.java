/*
 * Picks, for a given model element, the first registered IMDFNameProvider service that reports it
 * can name that element. The provider set is read once from a LazyServiceTracker on this bundle's
 * context, copied into a HashSet and kept in a static field for all later lookups.
 */
package com.elredor.generalStore.utilities.mofmodel;

import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;
import aquintos.utilities.service.LazyServiceTracker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.novosoft.mdf.ext.IMDFNameProvider;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

public final class NameProvider {
    /**
     * Stays null until the first lookup and is never refreshed afterwards, so providers registered
     * later are not seen.
     */
    private static Set<IMDFNameProvider> _nameProviders;

    /**
     * Returns null if no provider accepts the element; if several accept, HashSet iteration order
     * decides which one is returned.
     */
    public static IMDFNameProvider getNameProvider(IM2MModelElement object) {
        Iterator iterator = getNameProviders().iterator();

        IMDFNameProvider nameProvider;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            nameProvider = (IMDFNameProvider)iterator.next();
        } while(!nameProvider.canDetermineNameFor(object));

        return nameProvider;
    }

    private static Collection<IMDFNameProvider> getNameProviders() {
        if (_nameProviders == null) {
            LazyServiceTracker<IMDFNameProvider> nameProviderTracker = new LazyServiceTracker(MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext(), IMDFNameProvider.class);

            try {
                _nameProviders = new HashSet(nameProviderTracker.getServices());
            } finally {
                // Closed even when getServices throws; only the copy made above stays cached.
                nameProviderTracker.close();
            }
        }

        return _nameProviders;
    }
}
