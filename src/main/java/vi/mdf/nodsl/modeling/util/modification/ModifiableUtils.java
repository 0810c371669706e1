/*
 * Works out which edit operations are allowed on model objects, single attributes, metaclasses and
 * relations, and reduces the answer to sets of ModifiableState flags and to yes/no checks built on
 * them. Most public queries go through getModifiableState(wrapper). That method asks
 * internalGetModifiableState for the states, passing in a function that picks the checker. The
 * checker comes from a per-metamodel map filled from the Eclipse extension registry, or falls back
 * to a default checker registered as an OSGi service. A diagram checker service can veto objects
 * that are queried without an attribute. The checker map and the two service references are static
 * caches, filled on first use. The relation methods combine these states with lock needs and reuse
 * information, producing either a verdict or a map of required states for each wrapper.
 */
package vi.mdf.nodsl.modeling.util.modification;

import aquintos.log.Log;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.modification.IDiagramModifyableChecker;
import aquintos.mdf.modification.IModifiableChecker;
import aquintos.mdf.modification.Messages;
import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * Static helper with no instance state; every method reads or fills the static checker caches
 * below.
 */
public class ModifiableUtils
{
	/**
	 * Used both as the simple id of the extension point and as the configuration element name that
	 * marks a checker contribution.
	 */
	private static final String IS_MODIFYABLE_CHECKER = "isModifyableChecker"; //$NON-NLS-1$
	/**
	 * Keys are lowercased metamodel names, so lookups ignore case. The map stays null until
	 * getModifyableChecker first builds it with initMetaModelToModifyableCheckerMap.
	 */
	private static Map<String /* metamodel name */, IModifiableChecker> _metaModelToModifyableCheckerMap;
	/**
	 * Cached default OSGi checker service. It stays null while no service is registered, so
	 * getDefaultModifiableChecker repeats the lookup on each call until one is found.
	 */
	private static IModifiableChecker _defaultModifyableChecker = null;
	/**
	 * Cached diagram checker service. Like the default checker, it is only stored once a lookup
	 * succeeds.
	 */
	private static IDiagramModifyableChecker _diagramModifyableChecker = null;

	// Set ist nicht veränderbar
	@SuppressWarnings("unchecked")
	private final static Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED = Collections.unmodifiableSet( EnumSet.of( ModifiableState.CHECKED_OUT, ModifiableState.WRITE_ACCESS, ModifiableState.CHANGEABLE ) );
	/**
	 * Used by isEditableVersionIfLocked when the package uses delayed checkout. Unlike the set
	 * above it leaves out CHECKED_OUT, so an object that is not checked out can still pass.
	 */
	@SuppressWarnings("unchecked") // muss auf checked out geprüft werden
	private final static Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED_AND_CHECKEDOUT = Collections.unmodifiableSet( EnumSet.of( ModifiableState.WRITE_ACCESS, ModifiableState.CHANGEABLE ) );
	/**
	 * Required set for isEditableContextIfLocked: write access plus changeability, and no
	 * checked-out state.
	 */
	@SuppressWarnings("unchecked")
	private final static Set<ModifiableState> EDITABLE_CONTEXT_IF_LOCKED = Collections.unmodifiableSet( EnumSet.of( ModifiableState.WRITE_ACCESS, ModifiableState.CHANGEABLE ) );

	/**
	 * Uses lazy locking: the states may report LOCKED even though no lock has been taken yet.
	 */
	public static Set<ModifiableState> getModifiableState( final RefObject refObject ) {
		return getModifiableState( refObject, false );
	}

	/**
	 * A null object or a historic current version gives EDITABLE_NOTHING. Otherwise the checker
	 * states are used, and unless forceRealModifiableStates is set, LOCKED is added whenever a
	 * lock could be taken lazily. Example: the checker returns {WRITE_ACCESS, CHECKED_OUT} while
	 * online and canAdd() is true; the caller then gets {WRITE_ACCESS, CHECKED_OUT, LOCKED} as an
	 * unmodifiable set. The cast to MDFObject throws ClassCastException for any other RefObject.
	 */
	public static Set<ModifiableState> getModifiableState( final RefObject refObject, final boolean forceRealModifiableStates ) {
		if( refObject == null ) {
			return ModifiableState.EDITABLE_NOTHING;
		}
		final ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper( (MDFObject)refObject );
		final MDFOutermostPackage outermostPackage = wrapper.getOutermostPackage();
		final IMDFModelAccess<?, ?> db = outermostPackage.getDB();
		// This check comes before any checker is asked, so historic versions never reach a
		// metamodel checker through this overload.
		if( db.isCurrentVersionHistoricVersion() ) {
			return ModifiableState.EDITABLE_NOTHING;
		}
		// Holds either the shared EDITABLE_NOTHING constant or a fresh EnumSet copy, so the copy
		// made below never touches the checker's own set.
		Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		// no lock and no real lock query
		if( !forceRealModifiableStates && !modifiableState.contains( ModifiableState.LOCKED )
				&& isLazyLockPossible( wrapper.getOutermostPackage() ) ) {
			// creates the modified copy
			modifiableState = modifiableState.isEmpty() ? EnumSet.noneOf( ModifiableState.class ) : EnumSet.copyOf( modifiableState );
			modifiableState.add( ModifiableState.LOCKED );
			// Wrapped so that callers of this overload cannot add or remove states.
			modifiableState = Collections.unmodifiableSet( modifiableState );
		}
		return modifiableState;
	}

	/**
	 * A lock can be added lazily only when the package has an ignore-check-in-states-and-locks
	 * result, that result allows adding, and the database is online. The cast means the package
	 * must implement IInternalMDFOutermostPackage, or a ClassCastException follows.
	 */
	private static boolean isLazyLockPossible( final MDFOutermostPackage mdfOutermostPackage ) {
		final IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = ((IInternalMDFOutermostPackage)mdfOutermostPackage)
				.getIgnoreCheckInStatesAndLocksResult();
		if( ignoreCheckInStatesAndLocksResult == null || !ignoreCheckInStatesAndLocksResult.canAdd()
				|| mdfOutermostPackage.getDB().isInOfflineMode() ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gets full states, including lock checks, from the checker chosen by getModifyableChecker.
	 * The result is either the shared EDITABLE_NOTHING constant or a mutable EnumSet copy, so
	 * callers may change a copy without affecting the checker. No lazy LOCKED flag is added here.
	 */
	public static Set<ModifiableState> getModifiableState( final ModifiableObjectWrapper wrapper ) {
		if( wrapper == null ) {
			return ModifiableState.EDITABLE_NOTHING;
		}
		final Set<ModifiableState> modifiableStates = internalGetModifiableState( wrapper, ModifiableUtils::getModifyableChecker );
		// The shared constant is returned as it is, without copying.
		if( modifiableStates.equals( ModifiableState.EDITABLE_NOTHING ) ) {
			return modifiableStates;
		}
		return EnumSet.copyOf( modifiableStates );
	}

	/**
	 * Same as getModifiableState(wrapper), but asks the chosen checker for its variant without
	 * lock checks. A lock held or missing on the object therefore does not change the result.
	 * isCheckedOut and the relation checks depend on this.
	 */
	public static Set<ModifiableState> getModifiableStateWithoutLockChecks( final ModifiableObjectWrapper wrapper ) {
		if( wrapper == null ) {
			return ModifiableState.EDITABLE_NOTHING;
		}
		final Set<ModifiableState> modifiableStates = internalGetModifiableState( wrapper,
				featured -> getModifyableChecker( featured ).getModifiableCheckerWithoutLockChecks() );
		if( modifiableStates.equals( ModifiableState.EDITABLE_NOTHING ) ) {
			return modifiableStates;
		}
		return EnumSet.copyOf( modifiableStates );
	}

	/**
	 * Works as a decision tree. A historic version or a removed object gives EDITABLE_NOTHING.
	 * With a non-empty attribute name on an object, an unknown feature gives EDITABLE_NOTHING, a
	 * qualifying attribute kind is passed to the checker, and any other kind falls through to
	 * EDITABLE_NOTHING at the end. Without an attribute, objects go through the read-only check,
	 * the diagram veto and then the checker, and metaclasses go straight to the checker. Whenever
	 * no checker is available, the result is ALL_AVAILABLE_STATES.
	 */
	private static Set<ModifiableState> internalGetModifiableState( final ModifiableObjectWrapper wrapper,
			final Function<MDFFeatured, IModifiableChecker> modifiableCheckSupplier ) {
		if( wrapper == null ) {
			return ModifiableState.EDITABLE_NOTHING;
		}
		// The featured element may be null. In that case every branch is skipped and the method
		// ends with EDITABLE_NOTHING.
		final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
		// A null database is accepted here and simply skips the historic check, whereas
		// getModifiableState(RefObject, boolean) calls getDB() results without such a guard.
		if( mdfFeatured != null && mdfFeatured.mdfGetOutermostPackage().getDB() != null
				&& mdfFeatured.mdfGetOutermostPackage().getDB().isCurrentVersionHistoricVersion() ) {
			return ModifiableState.EDITABLE_NOTHING;
		}
		if( mdfFeatured instanceof MDFObject ) {
			if( ((MDFObject)mdfFeatured).mdfIsRemoved() ) {
				return ModifiableState.EDITABLE_NOTHING;
			}
		}
		final String attributeName = wrapper.getAttributeName();
		// A non-empty attribute name on a metaclass wrapper does not enter this branch. It falls
		// through to the else branch and reaches the MDFClass case, where the checker receives the
		// whole wrapper.
		if( attributeName != null && !attributeName.isEmpty() && mdfFeatured instanceof MDFObject ) {
			final MDFObject mdfObject = (MDFObject)mdfFeatured;
			// Returns null when the metaclass has no feature of this name, for example a
			// misspelled attribute name.
			final MDFFeatureInfo featureInfo = mdfObject.mdfGetClass().mdfGetFeatureInfoIfFeatureExists( attributeName );
			// No feature exists for the given attribute name, so nothing is editable.
			if( featureInfo == null ) {
				return ModifiableState.EDITABLE_NOTHING;
			}
			final Class<?> featureType = featureInfo.getFeatureType();
			// Here only a feature whose type is MDFObject or a subtype counts as a role.
			// isAttributeChangeable also counts collections whose element type is an MDFObject.
			final boolean isRole = MDFObject.class.isAssignableFrom( featureType );
			final boolean delayedCheckout = mdfObject.mdfGetOutermostPackage().isDelayedCheckout();
			// The kind read here decides whether the checker is consulted. Any non-finalizable
			// kind qualifies, as does a configuration attribute whose context is changeable, any
			// attribute of a checked-out object, and a version attribute. Without delayed
			// checkout, a version attribute qualifies only if it is a role. Example: a
			// plain-valued version attribute on an object that is not checked out, without delayed
			// checkout, fails every test and ends with EDITABLE_NOTHING.
			final AttributeKind attributeKind = mdfObject.mdfGetAttributeKind( attributeName );
			// Attribut oder Rolle des Objekts?
			if( attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE // templateversion
					|| attributeKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE // editversion
					|| attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE
							&& MDFObjectUtil.areContextAttributeChangeable( mdfObject, attributeName ) // kontext
					|| mdfObject.mdfIsCheckedOut()
					|| (delayedCheckout ? attributeKind == AttributeKindEnum.VERSION_ATTRIBUTE : attributeKind == AttributeKindEnum.VERSION_ATTRIBUTE && isRole) ) {
				// Working copy? oder umgehängte komplexe Typen, die checkedout sein können, müssen
				// sich wie Arbeitsexemplare verhalten
				// test if an implementation of IModifiableChecker exists
				final IModifiableChecker modifyableChecker = modifiableCheckSupplier.apply( mdfFeatured );
				// With no checker at all the attribute counts as fully modifiable, because
				// ALL_AVAILABLE_STATES is returned.
				if( modifyableChecker != null ) {
					return modifyableChecker.getRefObjectModifiableState( mdfObject, attributeName );
				} else {
					return ModifiableState.ALL_AVAILABLE_STATES;
				}
			}
		} else {
			// Repeats the type test because the else branch is also reached by metaclasses and by
			// objects queried without an attribute.
			if( mdfFeatured instanceof MDFObject ) {
				final MDFObject mdfObject = (MDFObject)mdfFeatured;
				// Read-only artifacts are rejected before either checker is asked.
				if( mdfObject.mdfIsReadOnlyArtifact() ) {
					return ModifiableState.EDITABLE_NOTHING;
				}
				// objects without attribute are checked by the diagram checker first
				final IDiagramModifyableChecker diagramModifyableChecker = getDiagramModifyableChecker();

				// Without a diagram checker service only the metamodel checker decides.
				// The diagram checker can only veto: any result other than EDITABLE_NOTHING is
				// discarded and the metamodel checker decides.
				if( diagramModifyableChecker != null ) {
					// Only an exact EDITABLE_NOTHING answer ends the query here; a partial answer
					// is ignored.
					final Set<ModifiableState> modifiableState = diagramModifyableChecker.getModifiableState( mdfObject );
					// sind keine modifiableState verfuegbar, so können auch keine weiteren richtigen gesetzt werden
					if( ModifiableState.EDITABLE_NOTHING.equals( modifiableState ) ) {
						return modifiableState;
					}
				}
				// The object checker receives the object without an attribute name, so it judges
				// the object as a whole.
				final IModifiableChecker modifyableChecker = modifiableCheckSupplier.apply( mdfFeatured );
				if( modifyableChecker != null ) {
					return modifyableChecker.getRefObjectModifiableState( mdfObject );
				} else {
					return ModifiableState.ALL_AVAILABLE_STATES;
				}
			} else if( mdfFeatured instanceof MDFClass<?> ) {
				// test if an implementation of IModifiableChecker exists
				final IModifiableChecker modifyableChecker = modifiableCheckSupplier.apply( mdfFeatured );
				// For metaclasses the checker receives the wrapper itself, so it also sees any
				// attribute name the wrapper carries.
				if( modifyableChecker != null ) {
					return modifyableChecker.getRefObjectModifiableState( wrapper );
				} else {
					return ModifiableState.ALL_AVAILABLE_STATES;
				}
			}
		}
		// Reached when the attribute path does not qualify, or when the featured element is null
		// or is neither an object nor a metaclass.
		return ModifiableState.EDITABLE_NOTHING;
	}

	/**
	 * Looks the service up through the bundle context of the running activator. If the activator
	 * is not started or no service is registered, it returns null and caches nothing, so a later
	 * call tries again. Once a service has been found, it is cached and returned for the rest of
	 * the session.
	 */
	public static IDiagramModifyableChecker getDiagramModifyableChecker() {
		if( _diagramModifyableChecker == null ) {
			final MDFLegacyUtilActivator activator = MDFLegacyUtilActivator.getDefault();
			if( activator != null ) {
				final BundleContext bundleContext = activator.getBundle().getBundleContext();
				final ServiceReference<?> checkerReference = bundleContext.getServiceReference( IDiagramModifyableChecker.class.getName() );
				if( checkerReference != null ) {
					final IDiagramModifyableChecker service = (IDiagramModifyableChecker)bundleContext.getService( checkerReference );
					if( service != null ) {
						_diagramModifyableChecker = service;
					}
				}
			}
		}

		return _diagramModifyableChecker;
	}

	/**
	 * Unlike getModifiableState(RefObject, boolean), this overload neither checks for a historic
	 * version up front nor adds a lazy LOCKED flag. A null or empty attribute name makes the
	 * wrapper take the object path.
	 */
	public static Set<ModifiableState> getModifiableState( final RefObject refObject, final String attribute ) {
		final ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper( (MDFObject)refObject, attribute );
		return getModifiableState( wrapper );
	}

	/**
	 * Builds the extension map on first use, then looks the checker up by the lowercased metamodel
	 * name of the outermost package, falling back to the default OSGi service. The result can
	 * still be null when neither source has a checker. mdfFeatured must not be null.
	 */
	public static IModifiableChecker getModifyableChecker( final MDFFeatured mdfFeatured ) {
		if( _metaModelToModifyableCheckerMap == null ) {
			initMetaModelToModifyableCheckerMap();
		}
		final String metaModelName = mdfFeatured.mdfGetOutermostPackage().mdfGetModelName();
		final IModifiableChecker modifyableChecker = _metaModelToModifyableCheckerMap.get( metaModelName.toLowerCase() );
		if( modifyableChecker != null ) {
			return modifyableChecker;
		} else {
			// return the default checker
			return getDefaultModifiableChecker();
		}
	}

	/**
	 * The map is assigned before it is filled. Each contribution element named isModifyableChecker
	 * is instantiated from its class attribute and stored under its lowercased metaModelName. When
	 * two contributions share a name in different case, the later put replaces the earlier one. A
	 * missing metaModelName or a class that fails to load raises an exception inside the try
	 * block; that contribution is logged and skipped, and the remaining ones are still loaded.
	 */
	private static void initMetaModelToModifyableCheckerMap() {
		_metaModelToModifyableCheckerMap = new HashMap<>();
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint exPoint = registry.getExtensionPoint( "vi.mdf.nodsl.modeling.legacy.util", //$NON-NLS-1$
				IS_MODIFYABLE_CHECKER );
		// getExtensionPoint returns null if the point is not declared, and calling getExtensions()
		// on that null would throw a NullPointerException.
		final IExtension[] extensions = exPoint.getExtensions();
		for( final IExtension currentExtension : extensions ) {
			for( final IConfigurationElement currentConf : currentExtension.getConfigurationElements() ) {
				final String metaModel = currentConf.getAttribute( "metaModelName" ); //$NON-NLS-1$
				final String name = currentConf.getName();
				// Elements with other names in the same extension are ignored.
				if( IS_MODIFYABLE_CHECKER.equals( name ) ) {
					try {
						final IModifiableChecker modifyableChecker = (IModifiableChecker)currentConf
								.createExecutableExtension( "class" ); //$NON-NLS-1$
						_metaModelToModifyableCheckerMap.put( metaModel.toLowerCase(), modifyableChecker );
					} catch( final Exception e ) {
						final IStatus status = new Status( IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", 0, //$NON-NLS-1$
								Messages.getString( "ModifyableChecker.error.modifyableCheckerError", //$NON-NLS-1$
										new Object[] { metaModel } ),
								e );
						// The same error status goes to the bundle log and to the application Log.
						MDFLegacyUtilActivator.getDefault().getLog().log( status );
						Log.log( status );
					}
				}
			}
		}
	}

	/**
	 * Unlike getDiagramModifyableChecker, this lookup dereferences the activator without a null
	 * check, so it requires the bundle to be started.
	 */
	private static IModifiableChecker getDefaultModifiableChecker() {
		if( _defaultModifyableChecker == null ) {
			final BundleContext bundleContext = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
			final ServiceReference<?> checkerReference = bundleContext.getServiceReference( IModifiableChecker.class.getName() );
			if( checkerReference != null ) {
				final IModifiableChecker service = (IModifiableChecker)bundleContext.getService( checkerReference );
				if( service != null ) {
					_defaultModifyableChecker = service;
				}
			}
		}
		return _defaultModifyableChecker;
	}

	/**
	 * Each RefObject overload in this class casts to MDFObject and delegates to the wrapper
	 * version.
	 */
	public static boolean isEditableVersionIfLocked( final RefObject refObject ) {
		return isEditableVersionIfLocked( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * With delayed checkout the states need only WRITE_ACCESS and CHANGEABLE; otherwise
	 * CHECKED_OUT is required as well. Example: {WRITE_ACCESS, CHANGEABLE} gives true under
	 * delayed checkout and false without it. Lock owners are not queried; only the reported states
	 * count.
	 */
	public static boolean isEditableVersionIfLocked( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		final MDFFeatured feature = wrapper.getMdfFeatured();
		// The null test on the featured element keeps getOutermostPackage() from being called for
		// an empty wrapper, which then takes the stricter non-delayed check.
		if( feature != null && wrapper.getOutermostPackage().isDelayedCheckout() ) {
			if( !modifiableState.containsAll( EDITABLE_VERSION_IF_LOCKED_AND_CHECKEDOUT ) ) {
				return false;
			}
		} else if( !modifiableState.containsAll( EDITABLE_VERSION_IF_LOCKED ) ) {
			return false;
		}
		return true;
	}

	public static boolean isEditableVersion( final RefObject refObject ) {
		return isEditableVersion( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * An empty wrapper is never editable. When online and not historic, a lock or shared lock held
	 * by another user vetoes first. After that, delayed checkout needs WRITEABLE, and otherwise
	 * the ModifiableState.EDITABLE_VERSION_IF_LOCKED constant is required. When offline or
	 * historic, EDITABLE_VERSION must be fully present.
	 */
	public static boolean isEditableVersion( final ModifiableObjectWrapper wrapper ) {
		boolean isEditable = true;
		if( wrapper.getMdfFeatured() == null ) {
			isEditable = false;
		} else {
			final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
			final IMDFModelAccess<?, ?> db = wrapper.getOutermostPackage().getDB();
			final boolean delayedCheckout = wrapper.getOutermostPackage().isDelayedCheckout();
			if( !db.isInOfflineMode() && !db.isCurrentVersionHistoricVersion() ) {
				final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
				if( mdfFeatured instanceof RefObject ) {
					final RefObject refObject = (RefObject)mdfFeatured;
					// The lock owner can only be queried for RefObjects, so metaclass wrappers
					// skip this veto.
					if( MDFObjectUtil.isLockedByOtherUser( refObject ) || refObject.refIsSharedLockedByOtherUser() ) {
						isEditable = false;
					}
				}
				if( isEditable ) {
					if( delayedCheckout ) {
						if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
							isEditable = false;
						}
					} else {
						// This uses the constant declared on ModifiableState, not this class's
						// private field of the same name.
						if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION_IF_LOCKED ) ) {
							isEditable = false;
						}
					}
				}
			} else {
				if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION ) ) {
					isEditable = false;
				}
			}
		}
		return isEditable;
	}

	public static boolean isEditableContent( final RefObject refObject ) {
		return isEditableContent( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * Unlike isEditableVersion, the check for another user's lock happens only under delayed
	 * checkout while online, and shared locks held by others are not checked at all. All other
	 * cases need EDITABLE_CONTENT.
	 */
	public static boolean isEditableContent( final ModifiableObjectWrapper wrapper ) {
		boolean isEditable = true;
		if( wrapper.getMdfFeatured() == null ) {
			isEditable = false;
		} else {
			final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
			final IMDFModelAccess<?, ?> db = wrapper.getOutermostPackage().getDB();
			final boolean delayedCheckout = wrapper.getOutermostPackage().isDelayedCheckout();
			// Delayed checkout alone is not enough here; offline or historic databases take the
			// EDITABLE_CONTENT path even under delayed checkout.
			if( delayedCheckout && !db.isInOfflineMode() && !db.isCurrentVersionHistoricVersion() ) {
				final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
				if( mdfFeatured instanceof RefObject ) {
					final RefObject refObject = (RefObject)mdfFeatured;
					if( MDFObjectUtil.isLockedByOtherUser( refObject ) ) {
						isEditable = false;
					}
				}
				if( isEditable ) {
					if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
						isEditable = false;
					}
				}
			} else {
				if( !modifiableState.containsAll( ModifiableState.EDITABLE_CONTENT ) ) {
					isEditable = false;
				}
			}
		}
		return isEditable;
	}

	public static boolean isEditableContext( final RefObject refObject ) {
		return isEditableContext( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * When online and not historic, a lock or shared lock held by another user vetoes, and
	 * WRITEABLE is then required whatever the checkout mode. When offline or historic,
	 * EDITABLE_CONTEXT_OR_NON_FINALIZABLE is required.
	 */
	public static boolean isEditableContext( final ModifiableObjectWrapper wrapper ) {
		boolean isEditable = true;
		if( wrapper.getMdfFeatured() == null ) {
			isEditable = false;
		} else {
			final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
			final IMDFModelAccess<?, ?> db = wrapper.getOutermostPackage().getDB();
			if( !db.isInOfflineMode() && !db.isCurrentVersionHistoricVersion() ) {
				final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
				if( mdfFeatured instanceof RefObject ) {
					final RefObject refObject = (RefObject)mdfFeatured;
					if( MDFObjectUtil.isLockedByOtherUser( refObject ) || refObject.refIsSharedLockedByOtherUser() ) {
						isEditable = false;
					}
				}
				if( isEditable ) {
					if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
						isEditable = false;
					}
				}
			} else {
				if( !modifiableState.containsAll( ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE ) ) {
					isEditable = false;
				}
			}
		}
		return isEditable;
	}

	public static boolean isEditableContextIfLocked( final RefObject refObject ) {
		return isEditableContextIfLocked( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * Checks the reported states only, with no query for another user's locks and no dependence on
	 * checkout mode.
	 */
	public static boolean isEditableContextIfLocked( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !modifiableState.containsAll( EDITABLE_CONTEXT_IF_LOCKED ) ) {
			return false;
		}
		return true;
	}

	public static boolean isLocked( final RefObject refObject ) {
		return isLocked( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * Either a plain lock or a tree lock counts. Because the wrapper overload is used, a lazily
	 * possible lock does not count as LOCKED here.
	 */
	public static boolean isLocked( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !(modifiableState.contains( ModifiableState.LOCKED )) && !modifiableState.contains( ModifiableState.TREE_LOCKED ) ) {
			return false;
		}
		return true;
	}

	@Deprecated
	public static boolean isLockedAndAccessGranted( final RefObject refObject ) {
		return isLockedAndAccessGranted( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * Combines isLocked with a WRITEABLE check. Both read states through
	 * getModifiableState(wrapper), so the checker is consulted twice.
	 */
	public static boolean isLockedAndAccessGranted( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !(isLocked( wrapper ) && modifiableState.containsAll( ModifiableState.WRITEABLE )) ) {
			return false;
		}
		return true;
	}

	public static boolean isCheckedOut( final RefObject refObject ) {
		return isCheckedOut( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * Under delayed checkout this gives true whatever the object's own state; otherwise the object
	 * must report CHECKED_OUT.
	 */
	public static boolean isCheckedOutWithDelayedCheckout( final RefObject refObject ) {
		if( !((MDFObject)refObject).mdfGetOutermostPackage().isDelayedCheckout() // kein Delayed Checkout
				&& !isCheckedOut( refObject ) ) { // und keine Working Copy
			return false;
		}
		return true;
	}

	/**
	 * Locks ignoriert
	 */
	public static boolean isCheckedOut( final ModifiableObjectWrapper wrapper ) {
		// Uses the variant without lock checks, so the answer reflects only the checkout state.
		final Set<ModifiableState> modifiableState = getModifiableStateWithoutLockChecks( wrapper );
		if( !modifiableState.contains( ModifiableState.CHECKED_OUT ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Access is checked first with full lock checks, and the checkout test runs only when access
	 * is granted.
	 */
	public static boolean isCheckedOutAndAccessGrantedWithDelayedCheckout( final RefObject refObject ) {
		if( !isAccessGranted( refObject ) ) {
			return false;
		}
		return isCheckedOutWithDelayedCheckout( refObject );
	}

	public static boolean isCheckedOutAndAccessGranted( final RefObject refObject ) {
		return isCheckedOutAndAccessGranted( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	public static boolean isCheckedOutAndAccessGranted( final ModifiableObjectWrapper wrapper ) {
		// Both flags come from the same lock-free query, so a missing lock cannot make this return
		// false.
		final Set<ModifiableState> modifiableState = getModifiableStateWithoutLockChecks( wrapper );
		if( !(modifiableState.contains( ModifiableState.CHECKED_OUT ) && modifiableState.containsAll( ModifiableState.WRITEABLE )) ) {
			return false;
		}
		return true;
	}

	public static boolean isTreeLocked( final RefObject refObject ) {
		return isTreeLocked( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	public static boolean isTreeLocked( final ModifiableObjectWrapper wrapper ) {
		// Unlike isSharedTreeLocked, only a full tree lock counts.
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !modifiableState.contains( ModifiableState.TREE_LOCKED ) ) {
			return false;
		}
		return true;
	}

	public static boolean isSharedTreeLocked( final RefObject refObject ) {
		return isSharedTreeLocked( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * A full tree lock also satisfies the shared-tree-lock test.
	 */
	public static boolean isSharedTreeLocked( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !modifiableState.contains( ModifiableState.SHARED_TREE_LOCKED )
				&& !modifiableState.contains( ModifiableState.TREE_LOCKED ) ) {
			return false;
		}
		return true;
	}

	public static boolean isSharedLocked( final RefObject refObject ) {
		return isSharedLocked( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * A plain LOCKED state does not count here; isLockedOrSharedLocked accepts it.
	 */
	public static boolean isSharedLocked( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !modifiableState.contains( ModifiableState.SHARED_LOCKED ) ) {
			return false;
		}
		return true;
	}

	public static boolean isLockedOrSharedLocked( final MDFObject mdfObject ) {
		return isLockedOrSharedLocked( new ModifiableObjectWrapper( mdfObject ) );
	}

	/**
	 * True when any one of LOCKED, TREE_LOCKED or SHARED_LOCKED is present.
	 */
	public static boolean isLockedOrSharedLocked( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !modifiableState.contains( ModifiableState.LOCKED ) && !modifiableState.contains( ModifiableState.TREE_LOCKED )
				&& !modifiableState.contains( ModifiableState.SHARED_LOCKED ) ) {
			return false;
		}
		return true;
	}

	public static boolean isAccessGranted( final RefObject refObject ) {
		return isAccessGranted( new ModifiableObjectWrapper( (MDFObject)refObject ) );
	}

	/**
	 * Every member of ModifiableState.WRITEABLE must be present, not just one of them.
	 */
	public static boolean isAccessGranted( final ModifiableObjectWrapper wrapper ) {
		final Set<ModifiableState> modifiableState = getModifiableState( wrapper );
		if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
			return false;
		}
		return true;
	}

	/**
	 * A null or removed parent gives false. When online and not historic, another user's lock or
	 * shared lock vetoes next. After that, the checker's isRefObjectReadOnlyByMetamodelFeature
	 * result is used directly as the changeable flag, so false vetoes. Finally the required set is
	 * picked by attribute kind, role status and checkout mode. When offline or historic, only the
	 * per-kind sets apply. A kind not handled, including null, gives false.
	 */
	public static boolean isAttributeChangeable( final MDFObject attributeParent, final String attributeName ) {
		boolean isAttributeChangeable = true;
		// prüfe erst ob es ein Objekt gibt
		if( attributeParent == null || attributeParent.mdfIsRemoved() ) {
			isAttributeChangeable = false;
		} else {
			// dann modifiableState
			final Set<ModifiableState> modifiableState = getModifiableState( attributeParent, attributeName );
			final AttributeKind attributeKind = attributeParent.mdfGetAttributeKind( attributeName );
			final IMDFModelAccess<?, ?> db = attributeParent.mdfGetOutermostPackage().getDB();
			boolean isRole = false;
			// The feature lookup comes first so that asking for the type of an unknown attribute
			// is avoided. Example: a feature typed as a Collection whose element type extends
			// MDFObject counts as a role, as does one typed directly as MDFObject.
			if( attributeName != null && !attributeName.isEmpty()
					&& attributeParent.mdfGetClass().mdfGetFeatureInfoIfFeatureExists( attributeName ) != null ) {
				final Class<?> featureType = attributeParent.mdfGetFeatureType( attributeName );
				if( MDFObject.class.isAssignableFrom( featureType ) ) {
					isRole = true;
				}
				if( Collection.class.isAssignableFrom( featureType ) ) {
					final Class<?> featureElementType = attributeParent.mdfGetFeatureElementType( attributeName );
					if( MDFObject.class.isAssignableFrom( featureElementType ) ) {
						isRole = true;
					}
				}
			}
			// je nach Merkmal wird auf Lese- und Schreibbarkeit geprüft
			if( !db.isInOfflineMode() && !db.isCurrentVersionHistoricVersion() ) {
				if( MDFObjectUtil.isLockedByOtherUser( attributeParent )
						|| attributeParent.refIsSharedLockedByOtherUser() ) {
					isAttributeChangeable = false;
				} else {
					// im genannten Fall soll nicht der Eindruck der Veränderbarkeit erweckt werden,
					// auch wenn Lock da ist
					boolean changable = true;
					// When no checker exists, changable stays true and only the kind checks below
					// decide.
					final IModifiableChecker modifiableChecker = ModifiableUtils.getModifyableChecker( attributeParent );
					if( modifiableChecker != null ) {
						changable = modifiableChecker.isRefObjectReadOnlyByMetamodelFeature( attributeParent, attributeName );
					}
					if( !changable ) {
						isAttributeChangeable = false;
					} else {
						// A version attribute on an object with invisible reuse is never
						// changeable. The cast to GMDObject requires the parent to be one. A role
						// that is not a type-of role needs WRITEABLE. A type-of role or a plain
						// value needs WRITEABLE under delayed checkout, and
						// EDITABLE_VERSION_IF_LOCKED otherwise.
						if( AttributeKindEnum.VERSION_ATTRIBUTE.equals( attributeKind ) ) {
							if( ((GMDObject)attributeParent).hasInvisibleReuse() ) {
								isAttributeChangeable = false;
							} else if( isRole ) {
								final boolean typeOfRole = MDFObjectUtil.isTypeOfRole( attributeParent,
										attributeName );
								if( !typeOfRole ) {
									if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
										isAttributeChangeable = false;
									}
								} else {
									if( attributeParent.mdfGetOutermostPackage().isDelayedCheckout() ) {
										if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
											isAttributeChangeable = false;
										}
									} else if( !modifiableState
											.containsAll( ModifiableState.EDITABLE_VERSION_IF_LOCKED ) ) {
										isAttributeChangeable = false;
									}
								}
							} else if( attributeParent.mdfGetOutermostPackage().isDelayedCheckout() ) {
								if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
									isAttributeChangeable = false;
								}
							} else if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION_IF_LOCKED ) ) {
								isAttributeChangeable = false;
							}
						} else if( AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals( attributeKind ) ) {
							if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
								isAttributeChangeable = false;
							}
						} else if( AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals( attributeKind ) ) {
							if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
								isAttributeChangeable = false;
							}
						} else if( AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE
								.equals( attributeKind ) ) {
							if( !modifiableState.containsAll( ModifiableState.WRITEABLE ) ) {
								isAttributeChangeable = false;
							}
						} else if( AttributeKindEnum.ELEMENT_ATTRIBUTE.equals( attributeKind ) ) {
							if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION_IF_LOCKED ) ) {
								isAttributeChangeable = false;
							}
						} else if( AttributeKindEnum.UUID_ATTRIBUTE.equals( attributeKind ) ) {
							if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION_IF_LOCKED ) ) {
								isAttributeChangeable = false;
							}
						} else if( AttributeKindEnum.XMIID_ATTRIBUTE.equals( attributeKind ) ) {
							if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION_IF_LOCKED ) ) {
								isAttributeChangeable = false;
							}
						} else {
							// Any kind not listed above, including a null kind, ends here.
							isAttributeChangeable = false;
						}
					}
				}
				// offline mode or historic version
			} else {
				// When offline or historic, a version attribute that is a type-of role or a plain
				// value needs EDITABLE_VERSION, while a version attribute that is a role but not a
				// type-of role needs EDITABLE_CONTEXT_OR_NON_FINALIZABLE.
				if( AttributeKindEnum.VERSION_ATTRIBUTE.equals( attributeKind ) ) {
					if( isRole ) {
						final boolean typeOfRole = MDFObjectUtil.isTypeOfRole( attributeParent, attributeName );
						if( !typeOfRole ) {
							if( !modifiableState.containsAll(
									ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE ) ) {
								isAttributeChangeable = false;
							}
						} else {
							if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION ) ) {
								isAttributeChangeable = false;
							}
						}
					} else if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION ) ) {
						isAttributeChangeable = false;
					}
				} else if( AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals( attributeKind ) ) {
					if( !modifiableState.containsAll( ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE ) ) {
						isAttributeChangeable = false;
					}
				} else if( AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals( attributeKind ) ) {
					if( !modifiableState.containsAll( ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE ) ) {
						isAttributeChangeable = false;
					}
				} else if( AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals( attributeKind ) ) {
					if( !modifiableState.containsAll( ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE ) ) {
						isAttributeChangeable = false;
					}
				} else if( AttributeKindEnum.ELEMENT_ATTRIBUTE.equals( attributeKind ) ) {
					if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION ) ) {
						isAttributeChangeable = false;
					}
				} else if( AttributeKindEnum.UUID_ATTRIBUTE.equals( attributeKind ) ) {
					if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION ) ) {
						isAttributeChangeable = false;
					}
				} else if( AttributeKindEnum.XMIID_ATTRIBUTE.equals( attributeKind ) ) {
					if( !modifiableState.containsAll( ModifiableState.EDITABLE_VERSION ) ) {
						isAttributeChangeable = false;
					}
				} else {
					isAttributeChangeable = false;
				}

			}
		}
		return isAttributeChangeable;
	}

	/**
	 * Anything that is not an MDFObject, null included, is reported as not changeable.
	 */
	public static boolean isAttributeChangeable( final RefObject attributeParent, final String attributeName ) {
		// prüfe erst ob es ein Objekt gibt
		if( attributeParent instanceof MDFObject ) {
			return isAttributeChangeable( (MDFObject)attributeParent, attributeName );
		} else {
			return false;
		}
	}

	/**
	 * Requires the full WRITEABLE set on both ends.
	 */
	public static boolean isRelationChangeable(
			final MDFObject relationSourceObject,
			final String roleName,
			final MDFObject relationTargetObject ) {
		return isRelationChangeable( relationSourceObject, roleName, relationTargetObject, false );
	}

	/**
	 * A null or removed source skips every check and yields true. Otherwise the nearest common
	 * parent must be checked out. Both ends, read without lock checks, must contain WRITEABLE, or
	 * WRITE_WITHOUT_CHANGEABLE when ignoreIsChangeable is set. A composite or type-of link toward
	 * the target requires the source to be CHECKED_OUT; failing that, such a link toward the
	 * source requires the target to be CHECKED_OUT. Last come the lock rules for each end that
	 * needs a lock.
	 */
	public static boolean isRelationChangeable(
			final MDFObject relationSourceObject,
			final String roleName,
			final MDFObject relationTargetObject,
			final boolean ignoreIsChangeable ) {
		// nur vorhandene Objekte werden geprüft
		if( relationSourceObject != null && !relationSourceObject.mdfIsRemoved() ) {
			// The database used for the online test below is taken from the bridge's generic
			// extend, not from getDB() on the outermost package.
			final IMDFModelBridge<?, ?, ?> modelBridge = relationSourceObject.mdfGetOutermostPackage()
					.getModelBridge();
			// Lockrelation prüfen
			final MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent( relationSourceObject,
					relationTargetObject );

			// A relation can only be changed inside a checked-out common container, whatever the
			// state of either end.
			if( !nearestCommonParent.mdfIsCheckedOut() ) {
				return false;
			}
			// dann modifiableState
			final Set<MDFAccessUtility.Lock> detectAllNecessaryLocks = MDFAccessUtility
					.detectAllNecessaryLocks( relationSourceObject, roleName );
			// States are read without lock checks, because locks are tested separately below
			// according to detectAllNecessaryLocks.
			final Set<ModifiableState> sourceModifiableState = getModifiableStateWithoutLockChecks(
					new ModifiableObjectWrapper( relationSourceObject ) );
			final Set<ModifiableState> targetModifiableState = getModifiableStateWithoutLockChecks(
					new ModifiableObjectWrapper( relationTargetObject ) );
			Set<ModifiableState> modifState = ModifiableState.WRITEABLE;
			if( ignoreIsChangeable ) {
				modifState = ModifiableState.WRITE_WITHOUT_CHANGEABLE;
			}
			if( !sourceModifiableState.containsAll( modifState )
					|| !targetModifiableState.containsAll( modifState ) ) {
				return false;
			}
			// sourceseite ist strukturbringender
			final MDFRelationInfo relationInfo = relationSourceObject.mdfGetClass()
					.mdfGetRelationInfo( roleName );
			// typeof und composite sind gleichwertig
			final boolean isComposite = relationInfo.isToTargetIsComposite();
			final boolean isTypeOf = relationInfo.isToTargetIsTypeOf();
			// Only one direction is tested. When the source side is composite or type-of, the
			// target's checkout state is never checked.
			if( isComposite || isTypeOf ) {
				if( !sourceModifiableState.contains( ModifiableState.CHECKED_OUT ) ) {
					return false;
				}
			} else {
				final boolean isBackwardComposite = relationInfo.isToSourceIsComposite();
				final boolean isBackwardTypeOf = relationInfo.isToSourceIsTypeOf();
				if( isBackwardComposite || isBackwardTypeOf ) {
					if( !targetModifiableState.contains( ModifiableState.CHECKED_OUT ) ) {
						return false;
					}
				}
			}
			final IMDFModelAccess<?, ?> db = modelBridge.getGenericExtend().getDB();
			// When online, the owner of each needed lock is queried directly; a lock or shared
			// lock held by another user on that end vetoes.
			if( !db.isInOfflineMode() && !db.isCurrentVersionHistoricVersion() ) {
				if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE ) && (MDFObjectUtil
						.isLockedByOtherUser( relationSourceObject )
						|| relationSourceObject.refIsSharedLockedByOtherUser()) ) {
					return false;
				}
				if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.TARGET ) && (MDFObjectUtil
						.isLockedByOtherUser( relationTargetObject ) || relationTargetObject
								.refIsSharedLockedByOtherUser()) ) {
					return false;
				}
			} else {
				// When offline or historic, no owner can be queried, so each end that needs a lock
				// must already report LOCKED.
				if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE )
						&& !sourceModifiableState.contains( ModifiableState.LOCKED ) ) {
					return false;
				}
				if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.TARGET )
						&& !targetModifiableState.contains( ModifiableState.LOCKED ) ) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The relation must be composite toward the source, or a warning is logged and false is
	 * returned. The result starts as the source's checked-out flag, and each needed lock can only
	 * turn it false. Because getModifiableState(RefObject, boolean) is used, a lazily possible
	 * lock counts as LOCKED unless forceRealStates is set. Example: an online source that is
	 * checked out and needs a SOURCE lock, with canAdd() true and forceRealStates false, gives
	 * true without a real lock.
	 */
	public static boolean isChildRelationChangeable(
			final MDFObject relationSourceObject,
			final String roleNameToChild,
			final boolean checkSharedLock,
			final boolean forceRealStates ) {
		// Only the checked-out state and the necessary locks of the parent are checked, not its writeability.
		boolean relationIsChangeable = false;
		if( relationSourceObject == null || relationSourceObject.mdfIsRemoved() ) {
			relationIsChangeable = false;
		} else {
			final MDFClass<? extends MDFObject> mdfClass = relationSourceObject.mdfGetClass();
			final MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo( roleNameToChild );

			// test if this is actually a definition to a child object
			if( !relationInfo.isToSourceIsComposite() ) {
				// The warning names the role and the metaclass of the source, which is cast to
				// MofClass for its name.
				Log.warning( "{0} is no composite relation for {1}", new Object[] { roleNameToChild, //$NON-NLS-1$
						((MofClass)relationSourceObject.refMetaObject()).getName() } );
				return false;
			}
			final boolean isCommonParentCheckedOut = relationSourceObject.mdfIsCheckedOut();
			// Using &= below means a source that is not checked out stays false whatever the lock
			// states are.
			relationIsChangeable = isCommonParentCheckedOut;
			final Set<MDFAccessUtility.Lock> detectAllNecessaryLocks = MDFAccessUtility
					.detectAllNecessaryLocks( relationSourceObject, roleNameToChild );

			if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE ) ) {
				final Set<ModifiableState> sourceModifiableState = getModifiableState( relationSourceObject, forceRealStates );
				relationIsChangeable &= sourceModifiableState.contains( ModifiableState.LOCKED );
			} else if( checkSharedLock && detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE_SHARED ) ) {
				final Set<ModifiableState> sourceModifiableState = getModifiableState( relationSourceObject, forceRealStates );
				relationIsChangeable &= sourceModifiableState.contains( ModifiableState.SHARED_LOCKED ) || sourceModifiableState.contains( ModifiableState.LOCKED );
			}
		}
		return relationIsChangeable;
	}

	/**
	 * @param checkSharedLock
	 *            If true, locks and shared locks will be checked
	 */
	public static boolean isChildRelationChangeable( final MDFObject relationSourceObject, final String roleNameToChild, final boolean checkSharedLock ) {
		// Uses lazy lock states, because forceRealStates is false.
		return isChildRelationChangeable( relationSourceObject, roleNameToChild, checkSharedLock, false );
	}

	/**
	 * Shared locks are not checked in this overload.
	 */
	public static boolean isChildRelationChangeable( final MDFObject relationSourceObject, final String roleNameToChild ) {
		return isChildRelationChangeable( relationSourceObject, roleNameToChild, false );
	}

	/**
	 * A RefObject that is not an MDFObject, including null, cannot have a changeable child
	 * relation.
	 */
	public static boolean isChildRelationChangeable( final RefObject relationSourceObject, final String roleNameToChild ) {
		if( relationSourceObject instanceof MDFObject ) {
			return isChildRelationChangeable( (MDFObject)relationSourceObject, roleNameToChild );
		}
		return false;
	}

	/**
	 * Returns the missing modifiable states for each wrapper, which are not available for lock.
	 */
	public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getMissingModifiableStatesForLock(
			final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates ) {
		// Wrappers whose required states are all present are left out, so an empty map means every
		// requirement is already met.
		final Map<ModifiableObjectWrapper, Set<ModifiableState>> result = new HashMap<>();
		final Set<Map.Entry<ModifiableObjectWrapper, Set<ModifiableState>>> entrySet = requiredStates.entrySet();
		for( final Map.Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : entrySet ) {
			final Set<ModifiableState> missingModifiableStates = getMissingModifiableStatesForLock( entry
					.getKey(), entry.getValue() );
			if( !missingModifiableStates.isEmpty() ) {
				result.put( entry.getKey(), missingModifiableStates );
			}
		}
		return result;
	}

	/**
	 * Copies the required set and removes every state the wrapper currently has; whatever remains
	 * is missing. Example: required {LOCKED, WRITE_ACCESS} with actual {WRITE_ACCESS} leaves
	 * {LOCKED}. The isEmpty guard avoids EnumSet.copyOf failing on an empty collection that is not
	 * an EnumSet. No lazy LOCKED is counted, because the wrapper overload is used.
	 */
	private static Set<ModifiableState> getMissingModifiableStatesForLock( final ModifiableObjectWrapper wrapper, final Set<ModifiableState> requiredStates ) {
		final EnumSet<ModifiableState> requiredModifiableStates = requiredStates.isEmpty() ? EnumSet.noneOf( ModifiableState.class ) : EnumSet.copyOf( requiredStates );
		// all available states are removed
		requiredModifiableStates.removeAll( getModifiableState( wrapper ) );
		return requiredModifiableStates;
	}

	/**
	 * True only when the object is not checked out in the session but the database still records
	 * it as checked out.
	 */
	public static boolean isImplicitlyCheckedIn( final RefObject refObject ) {
		final MDFObject mdfObject = (MDFObject)refObject;
		if( !mdfObject.mdfIsCheckedOut() ) {
			if( mdfObject.mdfIsCheckedOutInDB() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a map of wrapper of objects associated with the given relation to the set of corresponding "required states".
	 */
	@Deprecated
	public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelation(
			final MDFObject relationSourceObject, final String roleName ) {
		// Passing a null target yields a map with only the source entry.
		return getRequiredModifiableStatesForRelation( relationSourceObject, roleName, null );
	}

	/**
	 * The required set starts from WRITEABLE. It adds LOCKED if a SOURCE lock is needed, otherwise
	 * SHARED_LOCKED if a shared one is needed, and adds CHECKED_OUT when the relation is composite
	 * toward this artifact. Example: a composite link toward the artifact with a SOURCE lock
	 * needed gives WRITEABLE plus LOCKED and CHECKED_OUT. A fresh EnumSet is returned, so callers
	 * may merge into it.
	 */
	private static Set<ModifiableState> getStatesForArtefact(
			final MDFObject sourceArtifact, final String roleName ) {

		final Set<ModifiableState> result;
		final MDFRelationInfo relationInfo = sourceArtifact.mdfGetClass().mdfGetRelationInfo( roleName );
		final boolean toSourceIsComposite = relationInfo.isToSourceIsComposite();
		final Set<MDFAccessUtility.Lock> detectAllNecessaryLocks = MDFAccessUtility.detectAllNecessaryLocks( sourceArtifact, roleName );

		final EnumSet<ModifiableState> sourceModifiableStates = EnumSet.copyOf( ModifiableState.WRITEABLE );
		if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE ) ) {
			sourceModifiableStates.add( ModifiableState.LOCKED );
		} else if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE_SHARED ) ) {
			sourceModifiableStates.add( ModifiableState.SHARED_LOCKED );
		}
		if( toSourceIsComposite ) {
			sourceModifiableStates.add( ModifiableState.CHECKED_OUT );
		}
		result = sourceModifiableStates;
		return result;
	}

	/**
	 * The source entry gets WRITEABLE, the lock state implied by detectAllNecessaryLocks, and
	 * CHECKED_OUT when the link toward the target is composite or type-of. With a target, the
	 * nearest common parent must be CHECKED_OUT, and the target gets the mirror-image set, with
	 * CHECKED_OUT when the link toward the source is composite or type-of.
	 */
	@Deprecated
	public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelation(
			final MDFObject sourceArtifact, final String roleName, final MDFObject targetArtifact ) {
		final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredModifiableStatesForRelation = new HashMap<>();

		final MDFRelationInfo relationInfo = sourceArtifact.mdfGetClass().mdfGetRelationInfo( roleName );

		final boolean toTargetIsComposite = relationInfo.isToTargetIsComposite();
		final boolean toTargetIsTypeOf = relationInfo.isToTargetIsTypeOf();
		final Set<MDFAccessUtility.Lock> detectAllNecessaryLocks = MDFAccessUtility.detectAllNecessaryLocks( sourceArtifact, roleName );

		final EnumSet<ModifiableState> sourceModifiableStates = EnumSet.copyOf( ModifiableState.WRITEABLE );
		if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE ) ) {
			sourceModifiableStates.add( ModifiableState.LOCKED );
		} else if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.SOURCE_SHARED ) ) {
			sourceModifiableStates.add( ModifiableState.SHARED_LOCKED );
		}
		if( toTargetIsComposite || toTargetIsTypeOf ) {
			sourceModifiableStates.add( ModifiableState.CHECKED_OUT );
		}
		requiredModifiableStatesForRelation.put( new ModifiableObjectWrapper( sourceArtifact ), sourceModifiableStates );

		// Without a target, no common parent or target requirements can be derived.
		if( targetArtifact != null ) {
			final MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent( sourceArtifact, targetArtifact );
			ModifiableStateUtil.mergeRequiredStates( requiredModifiableStatesForRelation, nearestCommonParent,
					Collections.singletonList( ModifiableState.CHECKED_OUT ) );

			final boolean toSourceIsComposite = relationInfo.isToSourceIsComposite();
			final boolean toSourceIsTypeOf = relationInfo.isToSourceIsTypeOf();

			if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.TARGET ) ) {
				requiredModifiableStatesForRelation.put( new ModifiableObjectWrapper( targetArtifact ),
						ModifiableState.LOCKED_ONLY );
			} else if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.TARGET_SHARED ) ) {
				requiredModifiableStatesForRelation.put( new ModifiableObjectWrapper( targetArtifact ),
						ModifiableState.SHARED_LOCKED_ONLY );
			}

			final EnumSet<ModifiableState> targetModifiableStates = EnumSet
					.copyOf( ModifiableState.WRITEABLE );
			if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.TARGET ) ) {
				targetModifiableStates.add( ModifiableState.LOCKED );
			} else if( detectAllNecessaryLocks.contains( MDFAccessUtility.Lock.TARGET_SHARED ) ) {
				targetModifiableStates.add( ModifiableState.SHARED_LOCKED );
			}

			if( toSourceIsComposite || toSourceIsTypeOf ) {
				targetModifiableStates.add( ModifiableState.CHECKED_OUT );
			}

			requiredModifiableStatesForRelation.put( new ModifiableObjectWrapper( targetArtifact ),
					targetModifiableStates );
		}

		return requiredModifiableStatesForRelation;
	}

	/**
	 * Both ends must be non-null, or a RuntimeException is thrown. The states for both ends, both
	 * role wrappers and any type-of pair are merged first. If neither end is a composite parent,
	 * reuse copies are handled only when the source, the target and their nearest common parent
	 * are all reused. Otherwise the child of a reused composite parent must be REUSABLE, and every
	 * reuse of the parent receives the parent's states.
	 */
	public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
			final MDFObject sourceArtifact, final String roleName, final MDFObject targetArtifact ) {
		final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredModifiableStates = new HashMap<>();

		if( sourceArtifact != null && targetArtifact != null ) {
			// SOURCE
			final MDFRelationInfo sourceRelationInfo = sourceArtifact.mdfGetClass()
					.mdfGetRelationInfo( roleName );
			// The target side is judged through the opposite role, so the same rule as the
			// source's is applied from the other end.
			final String oppositeRolename = sourceRelationInfo.getOppositeRoleName();
			ModifiableStateUtil.mergeRequiredStates( requiredModifiableStates, targetArtifact,
					getStatesForArtefact( targetArtifact, oppositeRolename ) );

			// Role wrappers carry the role name, so write permission is also required on the
			// feature of each end, not only on the object.
			ModifiableStateUtil.mergeRequiredStatesForWrapper( requiredModifiableStates,
					new ModifiableObjectWrapper( sourceArtifact, roleName ),
					ModifiableState.WRITE_WITHOUT_CHANGEABLE );

			ModifiableStateUtil.mergeRequiredStatesForWrapper( requiredModifiableStates,
					new ModifiableObjectWrapper( targetArtifact, oppositeRolename ),
					ModifiableState.WRITE_WITHOUT_CHANGEABLE );

			if( isTypeOf( sourceRelationInfo ) ) {
				final Map<ModifiableObjectWrapper, Set<ModifiableState>> typeOfStates = getTypeOfStates(
						sourceArtifact, roleName, targetArtifact );
				ModifiableStateUtil.mergeRequiredStatesForWrapper( requiredModifiableStates, typeOfStates );
			}

			final boolean sourceIsCompositeParent = sourceRelationInfo.isToSourceIsComposite();
			final boolean targetIsCompositeParent = sourceRelationInfo.isToTargetIsComposite();

			// The source's own states are merged after the type-of states, so the reuse handling
			// below sees the combined sets.
			ModifiableStateUtil.mergeRequiredStates( requiredModifiableStates, sourceArtifact,
					getStatesForArtefact( sourceArtifact, roleName ) );

			if( !sourceIsCompositeParent && !targetIsCompositeParent ) {
				if( (MDFObjectUtil.isReUsed( sourceArtifact ) && MDFObjectUtil.isReUsed( targetArtifact )) ) {

					final MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(
							sourceArtifact, targetArtifact );

					if( MDFObjectUtil.isReUsed( nearestCommonParent ) ) {

						// These lookups happen only after all merges above, so each reuse copy
						// receives the complete set rather than a partial one.
						final Set<ModifiableState> sourceStates = requiredModifiableStates.get( new ModifiableObjectWrapper( sourceArtifact ) );
						final Set<ModifiableState> targetStates = requiredModifiableStates.get( new ModifiableObjectWrapper( targetArtifact ) );

						// the same states are required for source and target in every reuse
						final Set<MDFObject> reUsesOfParent = MDFObjectUtil.getReUsesOfObject( nearestCommonParent );

						// For each reuse of the common parent, the matching copies of source and
						// target inside its container receive the same states as the originals.
						for( final MDFObject reusedParent : reUsesOfParent ) {
							final MDFObject reusedSourceInContainer = MDFObjectUtil.findReuseInContainer(
									reusedParent.mdfGetMDFContainer(), sourceArtifact );
							ModifiableStateUtil.mergeRequiredStates( requiredModifiableStates,
									reusedSourceInContainer, sourceStates );

							final MDFObject reusedTargetInContainer = MDFObjectUtil.findReuseInContainer(
									reusedParent.mdfGetMDFContainer(), targetArtifact );
							ModifiableStateUtil.mergeRequiredStates( requiredModifiableStates,
									reusedTargetInContainer, targetStates );
						}
						return requiredModifiableStates;
					}
				}
				return requiredModifiableStates;
			}

			final MDFObject parent;
			final MDFObject child;
			// When the link toward the target is composite, the target is the parent; otherwise
			// the source is.
			if( targetIsCompositeParent ) {
				parent = targetArtifact;
				child = sourceArtifact;
			} else {
				parent = sourceArtifact;
				child = targetArtifact;
			}

			// The parent's states are read before the loop, so each reuse is merged with the same
			// set and later merges do not feed back into it.
			final Set<ModifiableState> parentStates = requiredModifiableStates.get( new ModifiableObjectWrapper( parent ) );
			if( MDFObjectUtil.isReUsed( parent ) ) {
				ModifiableStateUtil.mergeRequiredStates( requiredModifiableStates, child,
						EnumSet.of( ModifiableState.REUSABLE ) );
				final Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject( parent, false );
				for( final MDFObject reuse : reUsesOfObject ) {
					ModifiableStateUtil.mergeRequiredStates( requiredModifiableStates, reuse, parentStates );
				}
				return requiredModifiableStates;
			} else {
				return requiredModifiableStates;
			}
		} else {
			throw new RuntimeException(
					"Source and Target should be set, otherwise there could no relation be created between them." ); //$NON-NLS-1$
		}
	}

	/**
	 * True if either direction of the relation is type-of.
	 */
	private static boolean isTypeOf( final MDFRelationInfo relationInfo ) {
		return relationInfo.isToSourceIsTypeOf() || relationInfo.isToTargetIsTypeOf();
	}

	/**
	 * When the link toward the target is type-of, the source is the type and the target the
	 * instance; otherwise the roles are reversed. The instance needs EDITABLE_VERSION. The type
	 * needs WRITEABLE plus LOCKED and CHECKED_OUT if it is a complex type that is checked out, and
	 * SHARED_LOCKED in every other case. A metaclass-less source or a non-type-of relation gives
	 * an empty map.
	 */
	private static Map<ModifiableObjectWrapper, Set<ModifiableState>> getTypeOfStates(
			final MDFObject source, final String rolename, final MDFObject target ) {

		final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredModifiableStatesForRelation = new HashMap<>();

		// TypeOf relation: states for the instance and for the type
		final MDFClass<? extends MDFObject> mdfClass = source.mdfGetClass();
		if( mdfClass != null ) {
			final MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo( rolename );
			final boolean isSourceTypeofTypeOfEnd = relationInfo.isToTargetIsTypeOf();
			final boolean isTargetTypeofTypeOfEnd = relationInfo.isToSourceIsTypeOf();
			if( isSourceTypeofTypeOfEnd || isTargetTypeofTypeOfEnd ) {
				MDFObject instance;
				final Set<ModifiableState> instanceSet = EnumSet.copyOf( ModifiableState.EDITABLE_VERSION );

				final MDFObject type;
				final Set<ModifiableState> typeSet = EnumSet.copyOf( ModifiableState.WRITEABLE );

				if( isSourceTypeofTypeOfEnd ) {
					instance = target;
					type = source;
				} else {
					instance = source;
					type = target;
				}
				if( MDFObjectUtil.isComplexType( type ) && type.mdfIsCheckedOut() ) {
					typeSet.add( ModifiableState.LOCKED );
					typeSet.add( ModifiableState.CHECKED_OUT );
				} else {
					typeSet.add( ModifiableState.SHARED_LOCKED );
				}

				requiredModifiableStatesForRelation.put( new ModifiableObjectWrapper( instance ),
						instanceSet );
				requiredModifiableStatesForRelation
						.put( new ModifiableObjectWrapper( type ), typeSet );
			}
		}
		return requiredModifiableStatesForRelation;
	}

	/**
	 * checkSelf defaults to true here.
	 */
	public static boolean areArtefactAndReusesWriteable( final MDFObject artefact ) {
		return areArtefactAndReusesWriteable( artefact, true );
	}

	/**
	 * Returns false at the first reuse without write access; an empty reuse set gives true.
	 */
	public static boolean areArtefactAndReusesWriteable( final MDFObject artefact, final boolean checkSelf ) {
		final Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject( artefact, checkSelf );
		for( final MDFObject reuse : reUsesOfObject ) {
			if( !reuse.hasWriteAccess() ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * checkSelf defaults to true here.
	 */
	public static boolean isAttributeOfArtefactWritableWithReusesCheck( final MDFObject artefact, final String attribute ) {
		return isAttributeOfArtefactWritableWithReusesCheck( artefact, attribute, true );
	}

	/**
	 * Only version attributes are checked across reuses, using the lookup that considers
	 * auto-checkout of new children, and the artefact itself is then checked last. Every other
	 * kind depends only on the artefact's own write access for that attribute.
	 */
	public static boolean isAttributeOfArtefactWritableWithReusesCheck( final MDFObject artefact, final String attribute, final boolean checkSelf ) {
		final AttributeKind attributeKind = artefact.mdfGetAttributeKind( attribute );
		if( AttributeKindEnum.VERSION_ATTRIBUTE.equals( attributeKind ) ) {
			final Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReusesOfObjectConsideringAutoCheckoutForNewChildren( artefact, checkSelf );
			for( final MDFObject reuse : reUsesOfObject ) {
				if( !reuse.hasWriteAccess( attribute ) ) {
					return false;
				}
			}

			return artefact.hasWriteAccess( attribute );
		} else {
			return artefact.hasWriteAccess( attribute );
		}
	}
}
