package host.services;

import javax.jmi.reflect.RefObject;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider;

/**
 * Stand-in for the tool's branch name provider service, registered through Declarative Services
 * as the tool registers it. The branch name of an element is its element name; an element without
 * a name gets "-", the name the callers treat as "no name from the template". Elements with a
 * name support the branch name template.
 */
@Component(service = ICheckoutBranchNameProvider.class)
public class CheckoutBranchNameProvider implements ICheckoutBranchNameProvider {

  /** The branch name of an element without a name. */
  private static final String NO_NAME = "-";

  @Override
  public String calculateBranchName(MDFObject mdfObject) {
    String name = mdfObject.refGetElementName();
    return name == null || name.isBlank() ? NO_NAME : name.trim();
  }

  /** The description is not part of the name here. */
  @Override
  public String calculateBranchName(MDFObject mdfObject, String description) {
    return calculateBranchName(mdfObject);
  }

  @Override
  public boolean isSupportingBranchNameTemplate(MDFObject mdfObject, RefObject refObject) {
    return !NO_NAME.equals(calculateBranchName(mdfObject));
  }

  @Override
  public boolean isSupportingBranchNameTemplate(Class<?> mdfNameClazz, MDFObject mdfObject) {
    return !NO_NAME.equals(calculateBranchName(mdfObject));
  }
}
