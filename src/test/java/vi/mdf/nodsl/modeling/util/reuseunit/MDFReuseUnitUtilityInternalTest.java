/*
 * Checks that a failed reuse operation whose status holds a checkout-state violation posts one
 * entry to the shared information view. A real violation is produced by cloning an asset that has
 * not been set checked in. It is then wrapped in a multi-status together with a warning carrying
 * the same violation and an unrelated error. The posted entry names the checked-out unit, the
 * model sources and the target.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.view;

import com.elredor.generalStore.model.MDFReuseUnitCheckoutStateViolationException;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import host.services.InformationView.DetailPage;
import host.services.InformationView.Information;
import host.services.InformationView.Row;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class MDFReuseUnitUtilityInternalTest {

  @Test
  void postsTheCheckedOutReuseUnitOfAFailedOperationOnce() {
    ReuseModel m = ReuseModel.create();
    RItem source = m.item(m.folder, "source");
    RAsset a = m.asset(m.project, "a");
    // Nothing in this model is set checked in, so cloning a with verification fails and yields a
    // genuine exception to report.
    MDFReuseUnitCheckoutStateViolationException violation = assertThrows(
        MDFReuseUnitCheckoutStateViolationException.class,
        () -> ReuseUnitCloneCreator.getInstance().clone(m.folder, a, true));
    String plugin = MDFLegacyUtilActivator.PLUGIN_ID;
    MultiStatus status = new MultiStatus(plugin, 0, "reuse failed", null);
    status.add(new Status(IStatus.ERROR, plugin, "checked out", violation));
    status.add(new Status(IStatus.WARNING, plugin, "only a warning", violation));
    status.add(new Status(IStatus.ERROR, plugin, "another failure", new IllegalStateException()));
    // The view is static and shared by all tests, so only entries posted after this count are
    // examined.
    int posted = view().getPosted().size();

    // The sources mix a model item with a plain string. Only the item appears in the Sources
    // column.
    MDFReuseUnitUtilityInternal.printReuseUnitCheckoutStateViolationToInfoView(List.of(source, "not an object"),
        m.folder, status);

    List<Information> informations = view().getPosted();
    // Exactly one entry is posted, although the violation is attached to two statuses and a
    // further error is present.
    assertEquals(posted + 1, informations.size());
    Information information = informations.get(posted);
    assertEquals("Reuse unit operation not possible", information.getText());
    assertEquals("The operation cannot be executed because of the check-out state of a reuse unit.",
        information.getEntries().get(0).getText());
    DetailPage page = information.getDetailPages().get(0);
    Row row = page.getRows().get(0);
    // The checked-out unit is shown by its name, "a", while Sources and Target hold the model
    // objects themselves.
    assertEquals(List.of("a"), row.getValues(page.getColumn("Checked-out reuse unit")));
    assertEquals(List.of(source), row.getValues(page.getColumn("Sources")));
    assertEquals(List.of(m.folder), row.getValues(page.getColumn("Target")));
  }
}
