/*
 * Checks how checkout preparation builds and validates a checkout model for a VersionedModel. One
 * test covers the objects taken along with a type. One covers the choice between a new revision
 * and a new branch for each hint. Two cover validators: a validator passed in decides before the
 * registered ones, and the prepared model is saved to a file. The registered validators reject
 * objects that are already checked out or were recreated locally, and packages without branch
 * support.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.checkout.data.CheckoutHint;
import aquintos.mdf.checkout.service.CheckoutValidatorResult;
import aquintos.mdf.checkout.service.ICheckoutValidator;

import com.elredor.generalStore.model.GMDObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.checkout.ICheckoutPreparation.PreparedCheckout;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutProxy;

class CheckoutPreparationImplTest {

  private static CheckoutModel prepare(VersionedModel m, CheckoutHint hint, MDFObject selected) {
    return m.prepareCheckout(hint, selected).getCheckoutModel();
  }

  @Test
  void aTypeIsCheckedOutWithTheContainersOfItsInstancesAsNewRevisions() {
    VersionedModel m = VersionedModel.create();
    PreparedCheckout prepared = m.prepareCheckout(CheckoutHint.AUTO, m.type);
    assertTrue(prepared.getValidationStatus().getStatus().isOK());
    CheckoutModel model = prepared.getCheckoutModel();
    // Checking out type takes user and feature along, yet type stays the only root proxy.
    assertEquals(Set.of(m.type, m.user, m.feature), model.getMDFObjectsToCheckOut(m.pkg));
    assertEquals(List.of(model.getProxy(m.type)), List.copyOf(model.getRootCheckoutProxies()));
    for (MDFObject versioned : List.of(m.type, m.user)) {
      CheckoutProxy proxy = model.getProxy(versioned);
      // Both versioned objects get revision 2 on their current branch.
      assertEquals("2", proxy.getTargetRevision());
      assertEquals(versioned.mdfGetBranch(), proxy.getTargetBranchUUID());
    }
  }

  @Test
  void aNewBranchIsOpenedWhenAskedForOrWhenTheBranchNameDiffersFromTheTemplate() {
    VersionedModel m = VersionedModel.create();
    CheckoutProxy branched = prepare(m, CheckoutHint.BRANCH, m.user).getProxy(m.user);
    // The BRANCH hint starts a new branch at revision 0 under a new branch UUID, named U (1?).
    assertEquals("0", branched.getTargetRevision());
    assertEquals("U (1?)", branched.getTargetBranch());
    assertNotEquals(m.user.mdfGetBranch(), branched.getTargetBranchUUID());

    // the branch name template is the element's name
    m.type.mdfSetValue("name", "Type");
    // With the name Type set, AUTO proposes a branch named Type (1?) instead of a new revision.
    assertEquals("Type (1?)", prepare(m, CheckoutHint.AUTO, m.type).getProxy(m.type).getTargetBranch());
    // REVISION gives revision 2 while type is the newest revision; once it is marked as not
    // newest, the target revision is 0.
    assertEquals("2", prepare(m, CheckoutHint.REVISION, m.type).getProxy(m.type).getTargetRevision());
    ((GMDObject) m.type).setNewestRevisionStatus(false);
    assertEquals("0", prepare(m, CheckoutHint.REVISION, m.type).getProxy(m.type).getTargetRevision());
  }

  @Test
  void theFirstValidatorThatFailsDecidesAndTheModelIsSavedToTheWorkspace() throws Exception {
    VersionedModel m = VersionedModel.create();
    Path saved = CheckoutModelToFileUtil.getCheckoutModelPath().resolve("CheckOutModel.txt");
    // The saved file is deleted first, so the read below sees only what this preparation wrote.
    Files.deleteIfExists(saved);
    // This validator refuses any set of objects with an error whose message is refused.
    ICheckoutValidator refusing = objects -> CheckoutValidatorResult.createError(Set.of(), Status.error("refused"));
    PreparedCheckout prepared = VersionedModel.preparation().prepareCheckout(
        VersionedModel.settings(CheckoutHint.AUTO, m.type), m.pkg, new NullProgressMonitor(), null, List.of(refusing));
    assertEquals("refused", prepared.getValidationStatus().getStatus().getMessage());
    // The model is saved even though validation fails, and the file contains the XMI id of type.
    assertTrue(Files.readString(saved).contains(m.type.getXMIID()));

    // then the registered validators
    ((GMDObject) m.user).setRecreatedLocallyStatus(true);
    IStatus status = m.prepareCheckout(CheckoutHint.AUTO, m.type).getValidationStatus().getStatus();
    // With user marked recreated locally, a checkout of type is rejected by the default validator.
    assertEquals(Messages.getString("DefaultCheckoutValidator.checkout.recreatedLocally"), status.getMessage());
  }

  @Test
  void theRegisteredValidatorsCheckTheStatesOfTheObjectsAndTheirParents() {
    VersionedModel m = VersionedModel.create();
    ICheckoutPreparation preparation = VersionedModel.preparation();
    // feature passes, while root is rejected as already checked out.
    assertTrue(preparation.validate(List.of(m.feature)).getStatus().isOK());
    assertEquals(Messages.getString("DefaultCheckoutValidator.checkout.alreadyCheckedOut"),
        preparation.validate(List.of(m.root)).getStatus().getMessage());

    // the container root of the feature was recreated locally; the quick validation leaves that check out
    ((GMDObject) m.user).setRecreatedLocallyStatus(true);
    assertEquals(Messages.getString("DefaultCheckoutValidator.checkout.recreatedLocally"),
        preparation.validate(List.of(m.feature)).getStatus().getMessage());
    assertTrue(preparation.quickValidate(List.of(m.feature)).getStatus().isOK());

    // Turning branch support off for the package makes the validation of type fail with the
    // no-branch-support message.
    m.pkg.setBranchSupport(false);
    assertEquals(Messages.getString("DefaultCheckoutValidator.checkout.noBranchSupport"),
        preparation.validate(List.of(m.type)).getStatus().getMessage());
  }
}
