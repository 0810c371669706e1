package vi.mdf.nodsl.modeling.util.listener;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.jmi.model.MofClass;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;

/**
 * This class is useful to register many {@link MDFFeatureListener}s.
 *
 *
 */
public class MDFFeatureListenerRegistrationUtil {

  /**
   * Register the given {@link MDFFeatureListener} for the given parentClass and all subclasses.
   *
   * @param outermost The {@link MDFOutermostPackage} that contains the metaClasses.
   * @param listener The {@link MDFFeatureListener} to register.
   * @param parentClass The parent class to register the listener for.
   */
  public static void registerAllSubMetaClasses(MDFOutermostPackage outermost,
      MDFFeatureListener listener, Class<? extends MDFClass<? extends MDFObject>> parentClass) {

    // The subclasses are recomputed on every call. Deregistration computes them the same way, so
    // it reaches the same concrete classes as long as the metamodel is unchanged.
    Collection<Class<? extends MDFClass<? extends MDFObject>>> supportedClasses =
        collectSubClasses(outermost, parentClass);
    registerMetaClasses(outermost, listener, supportedClasses);
  }

  /**
   * Deregister the given {@link MDFFeatureListener} from the given parentClass and all subclasses.
   *
   * @param outermost The {@link MDFOutermostPackage} that contains the metaClasses.
   * @param listener The {@link MDFFeatureListener} to deregister.
   * @param parentClass The parent class to deregister the listener from.
   */
  public static void deregisterAllSubMetaClasses(MDFOutermostPackage outermost,
      MDFFeatureListener listener, Class<? extends MDFClass<? extends MDFObject>> parentClass) {

    Collection<Class<? extends MDFClass<? extends MDFObject>>> supportedClasses =
        collectSubClasses(outermost, parentClass);
    deregisterMetaClasses(outermost, listener, supportedClasses);
  }

  /**
   * Collect the subclasses of the parent class.
   *
   * @param outermost The {@link MDFOutermostPackage} that contains the parent class.
   * @param parentClass The parent class.
   * @return The subclasses of the parent class.
   */
  @SuppressWarnings("unchecked")
  private static Collection<Class<? extends MDFClass<? extends MDFObject>>> collectSubClasses(
      MDFOutermostPackage outermost, Class<? extends MDFClass<? extends MDFObject>> parentClass) {

    final Collection<Class<? extends MDFClass<? extends MDFObject>>> supportedClasses =
        new ArrayList<>();
    // Fetches the meta object for parentClass from this outermost package. The cast throws
    // ClassCastException if the object returned is not an instance of parentClass.
    final MDFClass<? extends MDFObject> metaObject = parentClass.cast(outermost.getMetaObject(parentClass));
    // The subtype search runs on the MOF meta object behind the MDF class, not on the Java class.
    final Collection<MofClass> allSubTypes = MDFObjectUtil.getAllSubTypes((MofClass) metaObject.refMetaObject());
    for (final MofClass subType : allSubTypes) {
      if (subType.isAbstract()) {
        // It makes no sense to register instance listeners on Abstract classes.
        continue;
      }
      final Class<? extends MDFClass<?>> subclass = MDFObjectUtil.getClassClass(outermost, subType);
      // Unchecked cast: because of erasure nothing is checked here. A mismatch only shows up
      // later, in the cast inside registerListenerForMDFClass or deregisterListenerForMDFClass.
      supportedClasses.add((Class<? extends MDFClass<? extends MDFObject>>) subclass);
    }

    // May be empty, for example when every subtype is abstract. Registering or deregistering then
    // does nothing.
    return supportedClasses;
  }

  /**
   * Register a list of metaClasses for the given listener.
   *
   * @param outermost The {@link MDFOutermostPackage} that contains the metaClasses.
   * @param listener The listener to register.
   * @param metaClassesToRegister A list of MDF metaClasses.
   */
  public static void registerMetaClasses(MDFOutermostPackage outermost,
      MDFFeatureListener listener,
      Collection<Class<? extends MDFClass<? extends MDFObject>>> metaClassesToRegister) {

    // Classes are handled in collection order, with no duplicate check. Each entry, repeated ones
    // included, causes its own addMDFFeatureListener call.
    for (final Class<? extends MDFClass<? extends MDFObject>> metaClass : metaClassesToRegister) {
      registerListenerForMDFClass(outermost, listener, metaClass);
    }
  }

  /**
   * Deregister a list of metaClasses for the given listener.
   *
   * @param outermost The {@link MDFOutermostPackage} that contains the metaClasses.
   * @param listener The listener to deregister.
   * @param metaClassesToDeregister A list of MDF metaClasses.
   */
  public static void deregisterMetaClasses(MDFOutermostPackage outermost,
      MDFFeatureListener listener,
      Collection<Class<? extends MDFClass<? extends MDFObject>>> metaClassesToDeregister) {

    // Mirrors registerMetaClasses. To undo a registration, pass the same classes that were
    // registered.
    for (final Class<? extends MDFClass<? extends MDFObject>> metaClass : metaClassesToDeregister) {
      deregisterListenerForMDFClass(outermost, listener, metaClass);
    }
  }

  /**
   * Register a {@link MDFFeatureListener} for an {@link MDFClass}.
   *
   * @param outermost MDFOutermost package that contains the {@link MDFClass}.
   * @param listener Listener to register.
   * @param clazz Class that the listener will be registered for.
   */
  private static void registerListenerForMDFClass(MDFOutermostPackage outermost,
      MDFFeatureListener listener, Class<? extends MDFClass<? extends MDFObject>> clazz) {

    // The listener is attached to the meta class object obtained from this outermost package, not
    // to individual instances.
    final MDFClass<? extends MDFObject> metaClass = clazz.cast(outermost.getMetaObject(clazz));
    metaClass.addMDFFeatureListener(listener);
  }

  /**
   * Deregister a {@link MDFFeatureListener} for an {@link MDFClass}.
   *
   * @param outermost MDFOutermost package that contains the {@link MDFClass}.
   * @param listener Listener to deregister.
   * @param clazz Class that the listener will be unregistered from.
   */
  private static void deregisterListenerForMDFClass(MDFOutermostPackage outermost,
      MDFFeatureListener listener, Class<? extends MDFClass<? extends MDFObject>> clazz) {

    final MDFClass<? extends MDFObject> metaClass = clazz.cast(outermost.getMetaObject(clazz));
    // Looks up the meta class again from the outermost package, so the lookup must give the object
    // the listener was added to.
    metaClass.removeMDFFeatureListener(listener);
  }
}
