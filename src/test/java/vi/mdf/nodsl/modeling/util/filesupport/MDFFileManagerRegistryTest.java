/*
 * Checks the OSGi-backed registries for file support services. For file managers with the same ID,
 * the registration with the highest service ranking wins, and an unknown ID gives null. The
 * validator, printer and editor delegate registries hand out a registered service while one exists
 * and fall back otherwise. The validator and printer fall back to their DEFAULT, the editor
 * delegate to null. Every registration is undone in finally, so the registries end in their
 * fallback state again.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.validator.IFileObjectValidator;
import vi.mdf.nodsl.modeling.filesupport.IFileEditorDelegate;
import vi.mdf.nodsl.modeling.util.RunningBundle;

class MDFFileManagerRegistryTest {

  /**
   * Taken from the running bundle once for all tests; every registration here goes through it.
   */
  private static BundleContext _context;

  @BeforeAll
  static void start() {
    _context = RunningBundle.context();
  }

  @Test
  void managerWithTheHighestRankingWinsForItsId() {
    IMDFFileManager low = fileManager("test-manager");
    IMDFFileManager high = fileManager("test-manager");
    IMDFFileManager other = fileManager("test-other");
    // low and high share the ID "test-manager" and differ only in ranking, 1 against 5.
    ServiceRegistration<?>[] registrations = {
        _context.registerService(IMDFFileManager.class, low, ranking(1)),
        _context.registerService(IMDFFileManager.class, high, ranking(5)),
        _context.registerService(IMDFFileManager.class, other, null) };
    try {
      // Ranking 5 beats ranking 1 for the same ID.
      assertSame(high, MDFFileManagerRegistry.getFileManager("test-manager"));
      assertSame(other, MDFFileManagerRegistry.getFileManager("test-other"));
      assertNull(MDFFileManagerRegistry.getFileManager("test-missing"));
    }
    finally {
      for (ServiceRegistration<?> registration : registrations) {
        registration.unregister();
      }
    }
  }

  @Test
  void registriesHandOutTheRegisteredServiceOrTheirFallback() {
    // With nothing registered, the validator and printer registries give their DEFAULT and the
    // editor delegate registry gives null.
    assertSame(IFileObjectValidator.DEFAULT, FileObjectValidatorRegistry.getFileObjectValidator());
    assertSame(IFileActionsInfoViewPrinter.DEFAULT, FileActionsInfoViewPrinterRegistry.getResultPrinter());
    assertNull(FileEditorDelegateRegistry.getFileEditorDelegate());

    IFileObjectValidator validator = new IFileObjectValidator() {
    };
    // A proxy that answers every call with null is enough, since only identity is compared.
    IFileActionsInfoViewPrinter printer = (IFileActionsInfoViewPrinter) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { IFileActionsInfoViewPrinter.class }, (proxy, method, args) -> null);
    IFileEditorDelegate delegate = new IFileEditorDelegate() {
    };
    ServiceRegistration<?>[] registrations = {
        _context.registerService(IFileObjectValidator.class, validator, null),
        _context.registerService(IFileActionsInfoViewPrinter.class, printer, null),
        _context.registerService(IFileEditorDelegate.class, delegate, null) };
    try {
      assertSame(validator, FileObjectValidatorRegistry.getFileObjectValidator());
      assertSame(printer, FileActionsInfoViewPrinterRegistry.getResultPrinter());
      assertSame(delegate, FileEditorDelegateRegistry.getFileEditorDelegate());
    }
    finally {
      for (ServiceRegistration<?> registration : registrations) {
        registration.unregister();
      }
    }
    // Once the registration is gone, the validator registry falls back to DEFAULT again.
    assertSame(IFileObjectValidator.DEFAULT, FileObjectValidatorRegistry.getFileObjectValidator());
  }

  private static IMDFFileManager fileManager(String id) {
    // The proxy answers getId and gives identity-based hashCode and equals, so each proxy counts
    // as a distinct service. Any other call throws, making an unexpected use by the registry fail
    // the test.
    return (IMDFFileManager) Proxy.newProxyInstance(MDFFileManagerRegistryTest.class.getClassLoader(),
        new Class<?>[] { IMDFFileManager.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getId":
              return id;
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  private static Hashtable<String, Object> ranking(int ranking) {
    Hashtable<String, Object> properties = new Hashtable<>();
    // OSGi ranks services by this property, and the higher value is preferred.
    properties.put(Constants.SERVICE_RANKING, ranking);
    return properties;
  }
}
