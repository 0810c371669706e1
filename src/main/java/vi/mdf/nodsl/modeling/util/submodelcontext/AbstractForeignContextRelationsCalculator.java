/*
 * Decides, for each source object and association, whether the targets lie in context roots
 * related to the source's own context root, and hands each outcome to the consumer given at
 * construction. The public entry points walk a subtree or one object's association references,
 * optionally also the opposite end from every target, and all end in calculateForReference(source,
 * relationInfo). Subclasses supply an object's context root and the related-root set for a root.
 * Both maps live as long as the instance, so a source and relation pair is reported at most once
 * per calculator.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import aquintos.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public abstract class AbstractForeignContextRelationsCalculator {
	/**
	 * Keyed by the source's context root, so all objects under one root share a single
	 * related-root set built once.
	 */
	private final Map<MDFObject, Set<MDFObject>> _relatedContextRootCache = new HashMap<>();
	/**
	 * Relations already processed per source; subtree walks and opposite-end passes often reach
	 * the same pair more than once.
	 */
	private final Map<MDFObject, Set<MDFRelationInfo>> _alreadyCalculatedRolesByObject = new HashMap<>();
	private Consumer<ForeignRelationsCalculationResult> _resultConsumer;

	public AbstractForeignContextRelationsCalculator(Consumer<ForeignRelationsCalculationResult> calculationResultConsumer) {
		_resultConsumer = calculationResultConsumer;
	}

	// This method is not threadsafe, because it uses an unsynchronized map.
	public void calculateForReference(MDFObject source, MDFRelationInfo relationInfo) {
		Set<MDFRelationInfo> calculatedRoles = _alreadyCalculatedRolesByObject.computeIfAbsent(source,
						k -> new HashSet<>());
		if (calculatedRoles.contains(relationInfo)) {
			return;
		}
		// Recorded before the blacklist test, so a blacklisted pair also returns at the first
		// check on later calls.
		calculatedRoles.add(relationInfo);

		if (SubModelForeignBlacklist.isBlacklisted(relationInfo)) {
			return;
		}
		Set<MDFObject> relatedSubModelContexts = getRelatedSubModelContexts(source);
		// Holds a collection when the relation is to-many and a single object otherwise, which
		// decides the handler below.
		Object target = source.mdfGetValue(relationInfo);
		if (relationInfo.isToTargetMultiple()) {
			handleCollectionTarget(source, relationInfo, relatedSubModelContexts, target);
		}
		else {
			handleSingleTarget(source, relationInfo, relatedSubModelContexts, target);
		}
	}

	/**
	 * A null result for a target means it has no context root; such targets are never listed as
	 * foreign.
	 */
	protected abstract MDFObject getContextRoot(MDFObject object);

	/**
	 * Called once per distinct context root, because the result is cached in
	 * _relatedContextRootCache.
	 */
	protected abstract Set<MDFObject> createRelatedContextRootSet(MDFObject contextRoot);

	private void handleSingleTarget(MDFObject source, MDFRelationInfo relationInfo,
					Set<MDFObject> relatedSubModelContexts, Object target) {
		MDFObject targetObject = (MDFObject)target;
		MDFObject targetSubModelContext = getContextRoot(targetObject);
		boolean isRelated = relatedSubModelContexts.contains(targetSubModelContext);
		MultiValueSetMap<MDFObject, MDFObject> foreignSubModelContexts = new MultiValueSetMap<>();
		// The foreign map gets at most one entry here: the target under its root, and only when
		// that root is known and unrelated.
		if (!isRelated && targetObject != null && targetSubModelContext != null) {
			foreignSubModelContexts.put(targetSubModelContext, targetObject);
		}
		_resultConsumer
						.accept(new ForeignRelationsCalculationResult(source, relationInfo, isRelated, foreignSubModelContexts));
	}

	private void handleCollectionTarget(MDFObject source, MDFRelationInfo relationInfo,
					Set<MDFObject> relatedSubModelContexts, Object target) {
		Collection<?> targetCollection = (Collection<?>)target;
		MultiValueSetMap<MDFObject, MDFObject> subModelContexts = collectSubModelContexts(targetCollection);
		// True if any one target sits in a related root, even when others are foreign; e.g.
		// targets in roots A and B with related roots {A} give true, with B's targets still
		// reported.
		boolean isRelated = !Collections.disjoint(relatedSubModelContexts, subModelContexts.keySet());
		// Must run after the disjoint test, which needs the related roots still among the keys.
		subModelContexts.keySet().removeAll(relatedSubModelContexts);
		_resultConsumer.accept(new ForeignRelationsCalculationResult(source, relationInfo, isRelated, subModelContexts));
	}

	private MultiValueSetMap<MDFObject, MDFObject> collectSubModelContexts(Collection<?> targetCollection) {
		MultiValueSetMap<MDFObject, MDFObject> subModelContexts = new MultiValueSetMap<>();
		for (Object collectionTarget : targetCollection) {
			// Elements that are not MDFObjects are ignored.
			if (collectionTarget instanceof MDFObject) {
				MDFObject targetObject = (MDFObject)collectionTarget;
				MDFObject targetSubModelContext = getContextRoot(targetObject);
				if (targetSubModelContext != null) {
					subModelContexts.put(targetSubModelContext, targetObject);
				}
			}
		}
		return subModelContexts;
	}

	public void calculateIsSubModelForeignForSubTree(MDFObject subTreeRoot, boolean calculateOpposite,
					IProgressMonitor monitor) {
		Iterator<MDFObject> iterator = subTreeRoot.subtree().iterator();
		while (iterator.hasNext()) {
			// Checked before each object; on cancel, results already delivered to the consumer
			// stay in effect.
			if (monitor.isCanceled()) {
				return;
			}
			MDFObject mdfObject = iterator.next();
			calculateIsSubModelForeignForObject(mdfObject, calculateOpposite);
		}
	}

	public void calculateIsSubModelForeignForObject(MDFObject mdfObject, boolean calculateOpposite) {
		Iterable<MDFReference> referenceIterator = mdfObject.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS);
		for (MDFReference reference : referenceIterator) {
			calculateForReference(reference, calculateOpposite);
		}
	}

	private void calculateForReference(MDFReference reference, boolean calculateOpposite) {
		MDFObject source = reference.getSource();
		MDFRelationInfo relationInfo = reference.getRelationInfo();
		calculateForReference(source, relationInfo);

		if (calculateOpposite) {
			// Each target object of the reference is handled through the opposite relation, so the
			// target's side is computed as well.
			calculateForOppositeRelations(reference, relationInfo);
		}
	}

	private void calculateForOppositeRelations(MDFReference reference, MDFRelationInfo relationInfo) {
		MDFRelationInfo oppositeRelationInfo = relationInfo.getOppositeRelationInfo();
		for (MDFObject target : reference) {
			calculateForReference(target, oppositeRelationInfo);
		}
	}

	/**
	 * Returns the cached set itself, shared by every later call for the same root, so callers must
	 * not modify it.
	 */
	public Set<MDFObject> getRelatedSubModelContexts(MDFObject source) {
		MDFObject contextRoot = getContextRoot(source);
		return _relatedContextRootCache.computeIfAbsent(contextRoot, k -> createRelatedContextRootSet(k));
	}

}
