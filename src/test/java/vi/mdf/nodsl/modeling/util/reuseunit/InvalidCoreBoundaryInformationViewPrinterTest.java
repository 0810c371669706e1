/*
 * Builds three hierarchies of items and assets, each producing one kind of core/boundary hierarchy
 * error. It collects the errors of the summaries for a, c and e. It then checks that the printer
 * chosen for them writes one entry per kind, with a fitting text and a single row. Each row lists
 * the artifacts and assets involved, with "Core" or "Boundary" beside an artifact where the error
 * kind shows its role.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.boundary;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.core;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.printerFor;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.values;
import static vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.view;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.services.InformationView.Entry;
import host.services.InformationView.Information;
import host.services.InformationView.Row;

import vi.info.model.LogLevel;
import vi.info.service.IInformationViewPrinter;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RAsset;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseModel.RItem;

class InvalidCoreBoundaryInformationViewPrinterTest {

  @Test
  void printsEachKindOfHierarchyErrorIntoAnEntryOfItsOwn() {
    ReuseModel m = ReuseModel.create();
    RItem i1 = m.item(m.folder, "i1");
    RItem i1a = m.item(i1, "i1a");
    RItem i2 = m.item(m.folder, "i2");
    RItem i2a = m.item(i2, "i2a");
    RItem i3 = m.item(m.folder, "i3");
    RItem i3a = m.item(i3, "i3a");
    RAsset a = core(m.asset(m.project, "a"), i1a);
    // a is core on i1a, while its sub-asset s is core on i1, the parent of i1a.
    RAsset s = core(m.asset(a, "s"), i1);
    RAsset c = boundary(m.asset(m.project, "c"), i2);
    // c has boundary i2, and its sub-asset d has core i2a, a child of i2.
    RAsset d = core(m.asset(c, "d"), i2a);
    // e is boundary on i3 and also core on its child i3a.
    RAsset e = core(boundary(m.asset(m.project, "e"), i3), i3a);
    List<Object> errors = new ArrayList<>();
    for (RAsset asset : List.of(a, c, e)) {
      // Only hierarchy errors are collected, for a, c and e in turn.
      errors.addAll(MDFReuseUnitCoreBoundarySummarizer.summarizeCoreBoundary(asset).getHierarchyErrors());
    }
    // The printer is picked by the errors themselves.
    IInformationViewPrinter printer = printerFor(errors);
    Information information = (Information) view().createInformation("check-in", LogLevel.ERROR);

    printer.printToInformationView(errors, information);

    assertInstanceOf(InvalidCoreBoundaryInformationViewPrinter.class, printer);
    List<Entry> entries = information.getEntries();
    // Entries are not in collection order: c's error, collected second, is printed first.
    assertEquals(List.of(
        "Invalid core/boundary assignment: the Asset of an artifact does not fit the Asset of its parent artifact.",
        "Invalid core/boundary assignment: the child artifact belongs to the parent Asset while the parent artifact belongs to the child Asset.",
        "Invalid core/boundary assignment: a parent artifact and its child artifact are core/boundary of the same Asset."),
        entries.stream().map(Entry::getText).collect(Collectors.toList()));
    // Row layout: the parent unit's artifact and its role, then the child unit's artifact and its
    // role, then the parent and child assets.
    assertEquals(List.of(i2, "Boundary", i2a, "Core", c, d), values(row(entries.get(0))));
    assertEquals(List.of(i1a, "Core", i1, "Core", a, s), values(row(entries.get(1))));
    // Within one unit the roles are left out: boundary artifact, core artifact, then the asset.
    assertEquals(List.of(i3, i3a, e), values(row(entries.get(2))));
    // A plain string is not a hierarchy error, so the printer declines it.
    assertFalse(printer.canPrintToInformationView(List.of("no error")));
  }

  /**
   * Requires exactly one row on the entry's first detail page and returns that row.
   */
  private static Row row(Entry entry) {
    assertEquals(1, entry.getDetailPages().get(0).getRows().size());
    return entry.getDetailPages().get(0).getRows().get(0);
  }
}
