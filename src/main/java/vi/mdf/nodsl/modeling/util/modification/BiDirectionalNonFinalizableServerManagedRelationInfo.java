package vi.mdf.nodsl.modeling.util.modification;

import aquintos.utilities.collections.HashSet;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Holds information about two sided NonFinalizableServerManagedRelation. If only the information about
 * one side is in the metamodel it is added for both sides.
 *
 */
public class BiDirectionalNonFinalizableServerManagedRelationInfo
{
	private final Set<MDFRelationInfo> _relations;

	private final Set<String> _relationsAsNames;

	/**
	 * Constructor of an empty {@link BiDirectionalNonFinalizableServerManagedRelationInfo}
	 */
	public BiDirectionalNonFinalizableServerManagedRelationInfo()
	{
		_relations = new HashSet<>();
		_relationsAsNames = new HashSet<>();
	}

	/**
	 * Constructor of an {@link BiDirectionalNonFinalizableServerManagedRelationInfo}
	 * @param outermost outermost package.
	 */
	public BiDirectionalNonFinalizableServerManagedRelationInfo(MDFOutermostPackage outermost)
	{
		_relations = new HashSet<>();
		_relationsAsNames = new HashSet<>();
		// A null package gives an empty info, the same as the no-argument constructor.
		if (outermost != null)
		{
			Collection<MDFRelationInfo> nonFinalizableRelations = outermost
					.getNonFinalizableServerManagedRelationOwnerClasses().values();
			// The opposite end of each listed relation is collected, so a relation counts from
			// either side even when the metamodel names only one.
			Set<MDFRelationInfo> oppositeNonFinalizeRelations = nonFinalizableRelations.stream()
					.map(thisSide -> thisSide.getOppositeRelationInfo())
					.collect(Collectors.toSet());
			_relations.addAll(nonFinalizableRelations);
			_relations.addAll(oppositeNonFinalizeRelations);
			// Names come from both sides. Two relations that share a name collapse into one entry,
			// so contains(String) cannot tell them apart.
			_relationsAsNames
					.addAll(_relations.stream().map(relation -> relation.getName()).collect(Collectors.toSet()));
		}
	}

	/**
	 * @param relationInfo {@link MDFRelationInfo}
	 * @return {@link Boolean}
	 */
	public boolean contains(MDFRelationInfo relationInfo)
	{
		return _relations.contains(relationInfo);
	}

	/**
	 * @param relationName name of the RelationInfo
	 * @return {@link Boolean}
	 */
	public boolean contains(String relationName)
	{
		return _relationsAsNames.contains(relationName);
	}
}
