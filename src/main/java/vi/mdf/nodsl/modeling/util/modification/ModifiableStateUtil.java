package vi.mdf.nodsl.modeling.util.modification;

import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

/**
 * Util to help dealing with {@link ModifiableState}s.
 * 
 *
 */
public class ModifiableStateUtil
{
	/**
	 * Adds a new entry into the given required modifiable state.
	 * 
	 * @param requiresModifiableState must not be <code>null</code>.
	 * @param refObject Might be <code>null</code>.
	 * @param statesToAdd Must not be <code>null</code>.
	 */
	public static void addRequiredModifiableState(
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiresModifiableState, RefObject refObject,
			Collection<ModifiableState> statesToAdd)
	{
		if (refObject == null)
		{
			return;
		}
		// The object must be an MDFObject. A null object is ignored without touching the map.
		addRequiredModifiableStateForWrapper(requiresModifiableState, new ModifiableObjectWrapper((MDFObject) refObject), statesToAdd);
	}

	private static void addRequiredModifiableStateForWrapper(
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiresModifiableState, ModifiableObjectWrapper wrapper,
			Collection<ModifiableState> statesToAdd)
	{
		Collection<ModifiableObjectWrapper> artifactsToMerge = Collections.singletonList(wrapper);
		// The context is taken from the object itself, so each artifact lands in the map of its
		// own context.
		String contextID = MDFContextUtil.getContextID(wrapper.getMdfFeatured());
		mergeRequiredStatesForWrapper(requiresModifiableState, artifactsToMerge, statesToAdd, contextID);
	}

	/**
	 * Merges the given {@link ModifiableState}s into the given map for the given {@link RefObject}.
	 * 
	 * @param currentRequiredModifiableStates must not be <code>null</code>. Contains current states of artifacts.
	 * @param artifactToMerge May be <code>null</code>, in which case nothing is merged.
	 * @param statesToMerge May be empty or contain <code>null</code> values. If it contains <code>null</code> values
	 *            this has no effect on the states that must be merged into the given collection of states.
	 */
	public static void mergeRequiredStates(Map<ModifiableObjectWrapper, Set<ModifiableState>> currentRequiredModifiableStates,
			RefObject artifactToMerge, Collection<ModifiableState> statesToMerge)
	{
		if (artifactToMerge == null)
		{
			return;
		}
		mergeRequiredStatesForWrapper(currentRequiredModifiableStates, new ModifiableObjectWrapper((MDFObject) artifactToMerge),
				statesToMerge);
	}

	/**
	 * @param requiredModifiableStates must not be <code>null</code>.
	 * @param mapToMerge must not be <code>null</code> must not contain <code>null</code> keys or values.
	 */
	public static void mergeRequiredStatesForWrapper(Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredModifiableStates,
			Map<ModifiableObjectWrapper, Set<ModifiableState>> mapToMerge)
	{
		Set<Map.Entry<ModifiableObjectWrapper, Set<ModifiableState>>> entrySet = mapToMerge.entrySet();
		for (Map.Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : entrySet)
		{
			// Each entry is merged one at a time, so the precedence rules are applied per
			// artifact.
			mergeRequiredStatesForWrapper(requiredModifiableStates, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Merges the given {@link ModifiableState}s into the given map for the given {@link ModifiableObjectWrapper}.
	 * 
	 * @param currentRequiredModifiableStates must not be <code>null</code>. Contains current states of artifacts.
	 * @param artifactToMerge May be <code>null</code>, in which case nothing is merged.
	 * @param statesToMerge May be empty or contain <code>null</code> values. If it contains <code>null</code> values
	 *            this has no effect on the states that must be merged into the given collection of states.
	 */
	public static void mergeRequiredStatesForWrapper(Map<ModifiableObjectWrapper, Set<ModifiableState>> currentRequiredModifiableStates,
			ModifiableObjectWrapper artifactToMerge, Collection<ModifiableState> statesToMerge)
	{
		if (artifactToMerge == null)
		{
			return;
		}
		/*
		 * START: Accumulate required artifacts.
		 */
		/* First get artifact from map. */
		Set<ModifiableState> currentStates = currentRequiredModifiableStates.get(artifactToMerge);
		/* If there is no current state start with an empty set. */
		Set<ModifiableState> states = new HashSet<>();
		// Copying into a fresh set leaves the caller's previously stored set and the passed-in
		// collection unchanged. The map entry is replaced, not mutated.
		if (currentStates != null)
		{
			/* Otherwise start with the existing states. */
			states.addAll(currentStates);
		}
		/* Now put artifact into map with its new states. */
		currentRequiredModifiableStates.put(artifactToMerge, states);

		/* Finally add requested states that are not already requested. */
		states.addAll(statesToMerge);
		states.remove(null);
		/* In case both are contained locked supersedes shared locked. */
		if (states.contains(ModifiableState.LOCKED) && states.contains(ModifiableState.SHARED_LOCKED))
		{
			// Each rule keeps the stronger state. For example, {SHARED_LOCKED, LOCKED,
			// TREE_LOCKED} reduces to {TREE_LOCKED}, and {SHARED_LOCKED} merged with {LOCKED}
			// gives {LOCKED}. LOCKED and SHARED_TREE_LOCKED may remain together. The final result
			// does not depend on the order of these checks.
			states.remove(ModifiableState.SHARED_LOCKED);
		}

		/* In case both are contained tree locked supersedes shared locked. */
		if (states.contains(ModifiableState.TREE_LOCKED) && states.contains(ModifiableState.SHARED_LOCKED))
		{
			states.remove(ModifiableState.SHARED_LOCKED);
		}

		/* In case both are contained tree locked supersedes locked. */
		if (states.contains(ModifiableState.TREE_LOCKED) && states.contains(ModifiableState.LOCKED))
		{
			states.remove(ModifiableState.LOCKED);
		}

		/* In case both are contained tree locked supersedes shared tree locked. */
		if (states.contains(ModifiableState.TREE_LOCKED) && states.contains(ModifiableState.SHARED_TREE_LOCKED))
		{
			states.remove(ModifiableState.SHARED_TREE_LOCKED);
		}
		/*
		 * END: Accumulate required artifacts.
		 */
	}

	/**
	 * Merges the given {@link RefObject}s into the map of the given context id. If a state is already included for an
	 * artifact and the state to be added is more powerful than the currently existing state it is replaced.<br>
	 * <br>
	 * Note that multiple {@link MDFContext}s may exist for different artifacts.
	 * 
	 * @param contextToRequiredModifiableStates must not be <code>null</code> Must only contain entries for contexts
	 *            that contain <code>artifactsToMerge</code> in their global shadow context or related context.
	 * @param artifactsToMerge May be <code>null</code>, in which case no artifact is merged.
	 * @param statesToMerge May be empty or contain <code>null</code> values. If it contains <code>null</code> values
	 *            this has no effect on the states that must be merged into the given collection of states.
	 * @param contextId of the editing context used to perform modification state modifying command.
	 */
	public static void mergeRequiredStates(
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> contextToRequiredModifiableStates,
			Collection<? extends RefObject> artifactsToMerge, Collection<ModifiableState> statesToMerge, String contextId)
	{
		// A null or empty collection still reaches the merge below, which creates an empty map for
		// the context.
		List<ModifiableObjectWrapper> wrappers = new ArrayList<>();
		if (artifactsToMerge != null)
		{
			for (RefObject refObject : artifactsToMerge)
			{
				wrappers.add(new ModifiableObjectWrapper((MDFObject) refObject));
			}
		}
		mergeRequiredStatesForWrapper(contextToRequiredModifiableStates, wrappers, statesToMerge, contextId);
	}

	/**
	 * See {@link #mergeRequiredStates(Map, Collection, Collection,String)}
	 */
	private static void mergeRequiredStatesForWrapper(
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> contextToRequiredModifiableStates,
			Collection<ModifiableObjectWrapper> artifactsToMerge, Collection<ModifiableState> statesToMerge, String contextId)
	{
		Map<ModifiableObjectWrapper, Set<ModifiableState>> artifactToRequiredStates = contextToRequiredModifiableStates.get(contextId);
		// The context entry is created even when there is nothing to merge, so callers may find
		// empty per-context maps.
		if (artifactToRequiredStates == null)
		{
			artifactToRequiredStates = new HashMap<>();
			contextToRequiredModifiableStates.put(contextId, artifactToRequiredStates);
		}

		for (ModifiableObjectWrapper refObject : artifactsToMerge)
		{
			mergeRequiredStatesForWrapper(artifactToRequiredStates, refObject, statesToMerge);
		}
	}

}
