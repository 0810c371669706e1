package com.elredor.generalStore.utilities.mofmodel.collector;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collection;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Depth-First Algorithm to collect MDFObjects.
 * <p>
 * Use {@link #create(Predicate, Predicate)} to get a collector to collect any object.
 *
 * @param <T> the type of the MDFObjects who should be collected.
 */
public class DepthFirstMDFObjectCollector<T extends MDFObject> {
    /**
     * Only objects that are instances of this class are passed to the accept criterion and
     * collected.
     */
    private final Class<T> _type;
    private Predicate<? super T> _acceptCriterion;
    private Predicate<? super MDFObject> _stopCriterion;

    /**
     * Constructor. Sets the criterion used for acceptance and stop.
     * <p>
     * Note: A null acceptCriterion accepts every object, a null stopCriterion never stops.
     *
     * @param type The type of the MDFObjects collected by this collector.
     * @param acceptCriterion returns true if the tested object should be part of the collected objects and
     * false otherwise. Note that if the predicate returns true it does not affect the execution of the collection
     * algorithm, it will proceed to visiting the object's children unless the stopCriterion returns true.
     * @param stopCriterion returns true if the tested object should not be used in the algorithm and false otherwise.
     * When reaching an object and this predicate returns <b>true</b>, algorithm will not be called on the objects
     * children and will not collect the object.
     */
    public DepthFirstMDFObjectCollector(Class<T> type, Predicate<? super T> acceptCriterion, Predicate<? super MDFObject> stopCriterion) {
        this._type = type;
        // A null accept criterion is replaced by one that accepts everything, so the field is
        // never null.
        this._acceptCriterion = acceptCriterion != null ? acceptCriterion : x -> true;
        // A null stop criterion is replaced by one that never stops, so the field is never null.
        this._stopCriterion = stopCriterion != null ? stopCriterion : x -> false;
    }

    /**
     * Creates a new Collector which collects any type of MDFObject depending on the criteria.
     *
     * @param acceptCriterion returns true if the tested object should be part of the collected objects and
     * false otherwise. Note that if the predicate returns true it does not affect the execution of the collection
     * algorithm, it will proceed to visiting the object's children unless the stopCriterion returns true.
     * @param stopCriterion returns true if the tested object should not be used in the algorithm and false otherwise.
     * When reaching an object and this predicate returns <b>true</b>, algorithm will not be called on the objects
     * children and will not collect the object.
     * @see #DepthFirstMDFObjectCollector(Class, Predicate, Predicate)
     * @return the new collector
     */
    public static DepthFirstMDFObjectCollector<MDFObject> create(Predicate<? super MDFObject> acceptCriterion,
                                                                 Predicate<? super MDFObject> stopCriterion) {
        return new DepthFirstMDFObjectCollector<>(MDFObject.class, acceptCriterion, stopCriterion);
    }

    /** Version using a collection of MDF objects */
    public void collect(MDFObject startObject, Collection<T> toSaveTo) {
        this.collectInternal(startObject, toSaveTo::add);
    }

    /** Version using a bit set (of the xmiids of the [certain] MDF objects) */
    public void collect(MDFObject startObject, BitSet toSaveTo) {
        // The XMI ID must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException. A negative ID makes BitSet.set throw IndexOutOfBoundsException.
        Consumer<MDFObject> acceptConsumer = mdfObject -> toSaveTo.set(Integer.parseInt(mdfObject.getXMIID()));
        this.collectInternal(startObject, acceptConsumer);
    }

    /* The depth first algorithm itself */
    private void collectInternal(MDFObject startObject, Consumer<? super T> acceptConsumer) {
        // A stopped start object yields nothing, not even itself. Children are checked later, when
        // they are pushed.
        if (_stopCriterion.test(startObject))
            return;

        // ArrayDeque used as a stack: push and pop both work at the head, which gives depth-first
        // order. It rejects null elements, so a null child throws NullPointerException.
        Deque<MDFObject> elementsToVisit = new ArrayDeque<>();
        elementsToVisit.push(startObject);
        while (!elementsToVisit.isEmpty()) {
            MDFObject element = elementsToVisit.pop(); // returns the head of the deque

            // Objects of other types are not collected, but their children are still visited.
            if(_type.isInstance(element)) { //test if the element is the type of the class which should be collected
                T t = _type.cast(element);
                if (_acceptCriterion.test(t)) { // t is accepted by the criterion
                    acceptConsumer.accept(t);
                } // t was not accepted... go on
            }

            Stream<MDFObject> childrenToVisit;
            // Stopped children are never pushed, so their whole subtree is skipped. No visited set
            // is kept, so the children graph must be a tree: an object reachable by two paths is
            // collected twice, and a cycle never ends.
            childrenToVisit = element.children().filter(child -> !_stopCriterion.test(child)); // get children that are to be visited

            // Pushing in stream order reverses sibling order. For children a, b, c, the subtree of
            // c is finished first and a comes last.
            childrenToVisit.forEach(elementsToVisit::push); // Add the children to the top of the deque.
        }
    }
}
