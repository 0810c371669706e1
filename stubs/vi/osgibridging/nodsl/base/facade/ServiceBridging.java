package vi.osgibridging.nodsl.base.facade;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;

/**
 * Stand-in for the host's bridge from plain objects to OSGi services: {@link #bind} sets each
 * field of the given class that is marked with {@link BridgingReference} to a reference that
 * looks up the service named by the field's type argument in the bundle of that class at each
 * {@code get()}.
 */
public class ServiceBridging {

  private ServiceBridging() {
  }

  /** Sets the marked IServiceBridgingReference fields that the given class declares on target. */
  public static <T> void bind(T target, Class<? super T> declaringClass) {
    for (Field field : declaringClass.getDeclaredFields()) {
      if (!field.isAnnotationPresent(BridgingReference.class)) {
        continue;
      }
      Class<?> serviceClass = getServiceClass(field);
      try {
        field.setAccessible(true);
        field.set(target, new LookupReference<>(declaringClass, serviceClass));
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Cannot bind " + field, e);
      }
    }
  }

  private static Class<?> getServiceClass(Field field) {
    Type type = field.getGenericType();
    if (field.getType() == IServiceBridgingReference.class && type instanceof ParameterizedType) {
      Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
      if (argument instanceof ParameterizedType) {
        argument = ((ParameterizedType) argument).getRawType();
      }
      if (argument instanceof Class) {
        return (Class<?>) argument;
      }
    }
    throw new IllegalArgumentException("Not an IServiceBridgingReference<Service> field: " + field);
  }

  /** Looks the service up in the service registry each time. */
  private static final class LookupReference<S> implements IServiceBridgingReference<S> {

    private final Class<?> _owner;
    private final Class<S> _serviceClass;

    LookupReference(Class<?> owner, Class<S> serviceClass) {
      _owner = owner;
      _serviceClass = serviceClass;
    }

    @Override
    public S get() {
      Bundle bundle = FrameworkUtil.getBundle(_owner);
      BundleContext context = bundle == null ? null : bundle.getBundleContext();
      if (context == null) {
        return null;
      }
      ServiceReference<S> reference = context.getServiceReference(_serviceClass);
      return reference == null ? null : context.getService(reference);
    }
  }
}
