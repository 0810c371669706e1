package vi.mdf.nodsl.modeling.util.function;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerType;
import aquintos.utilities.Pair;
import aquintos.utilities.streams.Streams;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * A predicate to test if some MDFObject might be a reuse of a given original
 * MDFObject.
 * <p>
 * There are two ways to construct a {@link ReuseOfArtifactPredicate}:
 * <ul>
 * <li>{@link #reuse(MDFObject)}</li>
 * <li>{@link #reuseWithEqualLRS(MDFObject, MContainer)}</li>
 * </ul>
 */
public class ReuseOfArtifactPredicate implements Predicate<MDFObject> {

	private final MDFObject _original;
	private final MContainerType<?> _containerType;
	/**
	 * True when the original is its container's root. Then any other object in a container of the
	 * same type counts as a reuse, and type UUIDs are not compared.
	 */
	private final boolean _isVersionObject;
	
	private final boolean _matchLRS;
	/**
	 * Set only for non-root originals and read only in that case. It stays null for root
	 * originals.
	 */
	private String _versionID;
	
	private UnaryOperator<MContainer<? extends MDFObject>> _parentContainerOperator;
	/**
	 * Holds (container type, local reuse sequence) pairs from the original's container outward. It
	 * is computed once, and stays null when LRS matching is off.
	 */
	private List<Pair<MContainerType<? extends MDFObject>, Integer>> _originalLRSPath;
	private Function<? super MContainer<? extends MDFObject>, ? extends Pair<MContainerType<? extends MDFObject>, Integer>> _containerType2LRSMapper;
	
	private ReuseOfArtifactPredicate(MDFObject original, boolean matchLRS, MContainer<?> relativeTo) {
		_original = original;
		_matchLRS = matchLRS;
		
		// The original must be non-null and must have an MDF container.
		_containerType = _original.mdfGetMDFContainer().mdfGetContainerType();
		_isVersionObject = _original.mdfIsMDFContainerRoot(); 
		
		if(!_isVersionObject) {
			_versionID = _original.mdfGetTypeUUID();
		}
		
		if(_matchLRS) {
			// walks up the parent containers and stops before the parent whose own parent has the container type of relativeTo
			_parentContainerOperator = container -> {
				MContainer<?> nextParentContainer = container.mdfGetParentContainer();
				MContainer<?> parentOfNextParent = nextParentContainer == null ? null : nextParentContainer.mdfGetParentContainer();
				
				// relativeTo is dereferenced only here, and only once a grandparent exists.
				if(nextParentContainer != null &&
						parentOfNextParent != null && 
						container.mdfGetParentContainer().mdfGetParentContainer().mdfGetContainerType() == relativeTo.mdfGetContainerType()) {
					return null;
				}
				
				return container.mdfGetParentContainer();
			};
			_containerType2LRSMapper = container -> new Pair<>(container.mdfGetContainerType(), container.mdfGetLocalReuseSequence());
			_originalLRSPath = Streams.pathStream(original.mdfGetMDFContainer(), _parentContainerOperator)
					.map(_containerType2LRSMapper)
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Gets if otherMDFObject might be a reuse of the <code>original</code>
	 * MDFObject.
	 * 
	 * @param otherMDFObject
	 *            the <code>MDFObject</code> to test.
	 * @return <code>true</code>, if <code>otherMDFObject</code> might be a
	 *         reuse of <code>original</code>, <code>false</code>
	 *         otherwise.
	 */
	@Override
	public boolean test(MDFObject otherMDFObject) {

		// The original itself is never reported as its own reuse.
		if (_original != otherMDFObject) {
			// Container types are compared by identity, not by equals.
			boolean isReuse = (otherMDFObject.mdfGetMDFContainer().mdfGetContainerType() == _containerType); 

			if (isReuse) {
				if(!_matchLRS){
					return checkIfNVO(otherMDFObject);
				}
				List<Pair<MContainerType<? extends MDFObject>,Integer>> actualLRSPath = 
						Streams.pathStream(otherMDFObject.mdfGetMDFContainer(), _parentContainerOperator)
						.map(_containerType2LRSMapper)
						.collect(Collectors.toList());
				// List equality needs the same depth and equal pairs in the same
				// innermost-to-outermost order.
				if(_originalLRSPath.equals(actualLRSPath)) {
					return checkIfNVO(otherMDFObject);
				}
			}
		}

		return false;
	}

	/**
	 * Root originals pass on container type alone. Others must also share the original's type
	 * UUID.
	 */
	private boolean checkIfNVO(MDFObject otherMDFObject) {
		if(_isVersionObject){
			return true;
		}else{
			return otherMDFObject.mdfGetTypeUUID().equals(_versionID);
		}
	}

	/**
	 * Ignore local reuse sequence and get predicate for type.
	 * @param original The pivot element for reuse generation. Must not be <code>null</code>.
	 * @return the predicate.
	 */
	public static ReuseOfArtifactPredicate reuse(MDFObject original){
		return new ReuseOfArtifactPredicate(original, false, null);
	}

	/**
	 * Check parents to match.
	 * 
	 * @param original
	 *            The pivot element for reuse generation. Must not be
	 *            <code>null</code>.
	 * @param relativeTo
	 *            The container whose container type limits the parent
	 *            containers that are compared. Must not be <code>null</code>.
	 * @return the predicate.
	 */
	public static ReuseOfArtifactPredicate reuseWithEqualLRS(MDFObject original, MContainer<?> relativeTo){
		return new ReuseOfArtifactPredicate(original, true, relativeTo);
	}
}
