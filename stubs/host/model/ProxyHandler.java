package host.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in host's in-memory repository: the invocation handler behind the dynamic
 * proxies it hands out (model objects and class proxies). A call goes to the handler's public
 * method with the same name and parameter types; {@code equals}/{@code hashCode} are identity; a
 * default method runs as declared; anything else goes to {@link #fallback}.
 */
abstract class ProxyHandler implements InvocationHandler {

  private static final Map<Class<?>, Map<Method, Method>> DISPATCH = new ConcurrentHashMap<>();

  private static final Method NONE;

  static {
    try {
      NONE = Object.class.getMethod("hashCode");
    }
    catch (NoSuchMethodException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** Creates the proxy with the interfaces, loaded through the first interface's loader. */
  protected final Object newProxy(Class<?>[] interfaces) {
    return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, this);
  }

  @Override
  public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return toString();
      }
    }
    Method target = DISPATCH.computeIfAbsent(getClass(), c -> new ConcurrentHashMap<>())
        .computeIfAbsent(method, this::implementation);
    if (target != NONE) {
      try {
        return target.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
    if (method.isDefault()) {
      return InvocationHandler.invokeDefault(proxy, method, args);
    }
    return fallback(method, args == null ? new Object[0] : args);
  }

  private Method implementation(Method method) {
    try {
      return getClass().getMethod(method.getName(), method.getParameterTypes());
    }
    catch (NoSuchMethodException e) {
      return NONE;
    }
  }

  /** Handles a method of a metamodel interface that the handler does not implement. */
  protected abstract Object fallback(Method method, Object[] args);

  /** "Name" to "name". */
  static String decapitalize(String capitalized) {
    return Character.toLowerCase(capitalized.charAt(0)) + capitalized.substring(1);
  }
}
