/*
 * Checks the STO error printers. printerFor picks the printer for each error type: the root/core
 * printer for ROOT_ERROR and the type-inconsistency printer for TYPE_ERROR. The root printer gets
 * two equal consistency errors plus an unrelated string. It prints one detail page with three
 * titled columns and a single row of instance, parent and asset.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.printerFor;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.values;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.view;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.services.InformationView.Column;
import host.services.InformationView.DetailPage;
import host.services.InformationView.Information;

import vi.info.model.LogLevel;
import vi.info.service.IInformationViewPrinter;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitSTOCheckerResult.ErrorType;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class AbstractSTOErrorInfoViewPrinterTest {

  @Test
  void eachStoPrinterTakesItsErrorTypeAndPrintsOneRowPerError() {
    ReuseModel m = ReuseModel.create();
    RItem instance = m.item(m.folder, "instance");
    RItem parent = m.item(m.folder, "parent");
    RAsset a = m.asset(m.project, "a");
    // The error names asset a, the affected instance and its parent.
    ReuseUnitConsistencyError error = new ReuseUnitConsistencyError(a, instance, parent);
    IInformationViewPrinter rootPrinter = printerFor(ErrorType.ROOT_ERROR);
    // The Information is created with a title and ERROR level, and the printer adds its detail
    // page to it.
    Information information = (Information) view().createInformation("check-in", LogLevel.ERROR);

    rootPrinter.printToInformationView(List.of(error, new ReuseUnitConsistencyError(a, instance, parent), "other"),
        information);

    assertInstanceOf(STORootCoreErrorInfoViewPrinter.class, rootPrinter);
    assertInstanceOf(STOTypeInconsistencyErrorInfoViewPrinter.class, printerFor(ErrorType.TYPE_ERROR));
    DetailPage page = information.getDetailPages().get(0);
    assertEquals(List.of("Affected instance", "Parent artifact", "Asset of the instance"),
        page.getColumns().stream().map(Column::getTitle).collect(Collectors.toList()));
    // Only one row results, so the equal second error and the string add nothing.
    assertEquals(1, page.getRows().size());
    // The row values follow the column order: instance, parent, then asset.
    assertEquals(List.of(instance, parent, a), values(page.getRows().get(0)));
  }
}
