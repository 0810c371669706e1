package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.core.mm.container.MContainerType;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutAggregationCollection;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

/**
 * Class that is responsible for the transfer of checked-out content into a checkout aggregation collection inside a checkout model.
 */
public class CheckoutAggregationCollector {

    /**
     * Collects the checkout aggregations for the given outermost package into a new {@link CheckoutAggregationCollection} and sets it on the checkout model.
     * @param checkoutModel the checkout model in which all checked-out elements are grouped in a branch specific way.
     * @param outermost the outermost package that is associated with the checkout model.
     */
    public static void collectCheckoutAggregation(CheckoutModel checkoutModel, MDFOutermostPackage outermost) {

        // A new collection is built on every call and replaces the model's previous one at the
        // end.
        CheckoutAggregationCollection aggregations = new CheckoutAggregationCollection();
        Set<MDFObject> checkoutCollection = checkoutModel.getMDFObjectsToCheckOut(outermost);
        for (MDFObject type : checkoutCollection) {
            Stream<MDFReference> aggregationReferences = getAggregationReferences(type);
            // Each checked-out object acts as the "whole", and only its aggregation references are
            // followed.
            aggregationReferences.forEach(reference -> processReference(type, reference, aggregations, checkoutCollection));
        }
        // a valid aggregation collection contains only fulfilled aggregation relations.
        checkoutModel.setAggregationCollection(aggregations);
    }

    /**
     * Handles possible reuse objects of an instance that is reached by the given <code>mdfReference</code>. 
     * In case of a reuse of a checked-out instance, which is a "whole" in another aggregation than that of the passed <code>mdfReference</code>,
     * the "part" of that aggregation is also added to the {@link CheckoutAggregationCollection}.
     * @param type the "role" of the given <code>mdfReference</code> that defines the entity which is a "whole" in an aggregation.
     * @param mdfReference the reference which points to one or more instances that are "parts" of an aggregation.
     * @param aggregations the {@link CheckoutAggregationCollection} in which all fulfilled aggregations are stored.
     * @param checkoutCollection the collection of all checked-out objects. 
     */
    private static void processReference(MDFObject type, MDFReference mdfReference, CheckoutAggregationCollection aggregations,
            Collection<MDFObject> checkoutCollection) {
        for (MDFObject instance : mdfReference) {
            // Instances that are neither checked-out nor in the checkout collection are left out.
            if (!isCheckedOut(checkoutCollection, instance)) {
                continue;
            }
            // Reuses are followed only when addInstance returns true. Instances added by addReuse
            // do not expand their own reuses.
            if (aggregations.addInstance(type, mdfReference.getRoleName(), instance)) {
                for (MDFObject reusedInstance : MDFObjectUtil.getReUsesOfObject(instance, false)) {
                    if (!isCheckedOut(checkoutCollection, reusedInstance)) {
                        continue;
                    }
                    addReuse(aggregations, type, mdfReference, reusedInstance);
                }
            }
        }
    }

    private static void addReuse(CheckoutAggregationCollection aggregations, MDFObject type,
            MDFReference mdfReference, MDFObject reusedInstance) {
        // The opposite role of the reused instance names its whole or wholes. A single value is
        // taken as is unless it is the current type. From a list, only objects with the current
        // type's container type are taken, again excluding the type itself by identity.
        Object value = reusedInstance.mdfGetValue(mdfReference.getOppositeRoleName());
        if (value instanceof MDFObject && value != type) {
            aggregations.addInstance((MDFObject) value, mdfReference.getRoleName(), reusedInstance);
        } else if (value instanceof InternalMDFList) {
            for (Object object : (InternalMDFList) value) {
                if (object instanceof MDFObject && getContainerType((MDFObject) object) == getContainerType(type)
                        && (object != type)) {
                    aggregations.addInstance((MDFObject) object, mdfReference.getRoleName(), reusedInstance);
                }
            }
        }
    }

    /**
     * Returns the checked out information of the pointed to instance. 
     * If the passed instance itself is not checked-out we still return <code>true</code>, if the instance is part of the checked-out collection.
     * @param checkoutCollection the collection of all checked-out objects in the checkout model. 
     * @param instance the instance for which the checked-out status must be determined.  
     * @return <code>true</code> if instance is checked-out or part of the checked-out collection, <code>false</code> otherwise. 
     */
    private static boolean isCheckedOut(Collection<MDFObject> checkoutCollection, MDFObject instance) {
        // An instance that is not checked-out still counts when the checkout model is about to
        // check it out.
        return instance.mdfIsCheckedOut() || checkoutCollection.contains(instance);
    }

    private static MContainerType<?> getContainerType(MDFObject type) {
        return type.mdfGetMDFContainer()
                .mdfGetContainerType();
    }

    /**
     * Returns all association references of the given instance that are aggregations
     * (see {@link CheckoutAggregationCollector#isAggregation(MDFReference)}).
     * @param type the instance from which the matching references must be determined.
     * @return a {@link Stream} of the instance references that are aggregations.
     */
    private static Stream<MDFReference> getAggregationReferences(MDFObject type) {
        Iterable<MDFReference> mdfReferences = type.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, false);
        return StreamSupport.stream(mdfReferences.spliterator(), false)
                .filter(CheckoutAggregationCollector::isAggregation);
    }

    /**
     * Determines if the given reference forms an aggregation relation, i.e. if its opposite relation is a typeOf or typeOf-like relation.
     * 
     * @param mdfReference the reference that represents the aggregation.
     * @return <code>true</code> if the reference meets the above stated criteria.
     */
    private static boolean isAggregation(MDFReference mdfReference) {
        // The aggregation is recognised from the opposite side: if the opposite end is a typeOf
        // relation, this reference leads from the type to its instances.
        return MDFTag.isTypeOfOrTypeOfLike(mdfReference.getRelationInfo().getOppositeRelationInfo());
    }

}
