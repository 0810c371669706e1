/*
 * Turns reuse-unit hierarchy errors into error entries of the information view.
 * printToInformationView extracts the errors from the given object and builds a column title from
 * the names of the parent reuse units. It then splits the errors into three groups: errors within
 * the same reuse unit, errors where the child sits in the parent's unit and the parent in the
 * child's, and the remainder. Each non-empty group becomes its own entry with a detail page. The
 * remainder and child/parent groups are filled by buildErrorEntry, which uses addAssets to lay out
 * parent and child reuse units side by side over nested entries.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;
import vi.info.service.IInformationViewPrinter;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.MDFInfoServiceFactory;

/**
 * Creator for information View that shows {@link MDFReuseUnitHierarchyError}s.
 *
 */
@Component
public class InvalidCoreBoundaryInformationViewPrinter implements IInformationViewPrinter
{

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canPrintToInformationView(Object objectToPrint)
  {
    // Uses the same extraction as printing. So this is true exactly when the argument is one
    // hierarchy error or a collection holding at least one; null or any other object gives false.
    return !extractObjectToPrint(objectToPrint)
        .isEmpty();
  }

  @Override
  public void printToInformationView(Object objectToPrint, IInformationEntry information)
  {
    // The extracted list is always newly built, so the filter helpers below can remove from it
    // without touching the caller's collection.
    final Collection<MDFReuseUnitHierarchyError> errors = extractObjectToPrint(objectToPrint);

    // This default stays only when nothing was extracted.
    String metaClassName = "Asset";
    if (!errors.isEmpty())
    {
      // Computed from all errors before any group is split off, so it names the parent reuse units
      // of every error. For example, parents whose units have the names A and B give "A/B" or
      // "B/A", in the set's iteration order.
      metaClassName = getAssetAndOrAddinsPlaceholderForHierarchyErrors(errors);
    }
    // Call order matters. An error that is both within the same reuse unit and
    // child-in-parent/parent-in-child ends up only in the same-RU group, because this first filter
    // already removed it from errors. After both calls, errors holds only the default case.
    final Collection<MDFReuseUnitHierarchyError> sameReuseUnitErrors = getAndFilterSameRU(errors);
    final Collection<MDFReuseUnitHierarchyError> childInParentParentInChildRUErrors = getAndFilterChildInParentRUParentInChildRU(errors);

    // Create and add IInformationEntry where the error is located
    final IMDFInfoModelFactory mdfInfoModelFactory = MDFInfoServiceFactory
        .getInfoModelFactory();

    // Not in same reuse unit and child not part of parent reuse unit: Default CoreBoundary invalid error
    if (!errors.isEmpty())
    {
      // Tests the remainder left by both filters, not the original extraction.
      IInformationEntry infoEntry = mdfInfoModelFactory
          .createAndAddInformationEntry(information, Messages.getString("InvalidCoreBoundaryInfoViewCreator.artifactInParentRU" //$NON-NLS-1$
          , metaClassName),
              LogLevel.ERROR);
      IDetailPage detailPage = mdfInfoModelFactory
          .createAndAddDetailPage(infoEntry, true);
      AbstractReuseUnitInfoViewColumnData columns = new ReuseUnitInfoViewColumnData(detailPage, mdfInfoModelFactory, metaClassName);
      buildErrorEntry(detailPage, columns, errors);
    }

    // Child inside parent RU and parent inside child RU
    if (!childInParentParentInChildRUErrors.isEmpty())
    {
      IInformationEntry infoEntry = mdfInfoModelFactory.createAndAddInformationEntry(information, Messages.getString("InvalidCoreBoundaryInfoViewCreator.artifactInChildRU", metaClassName) //$NON-NLS-1$
          , LogLevel.ERROR);
      IDetailPage detailPage = mdfInfoModelFactory
          .createAndAddDetailPage(infoEntry, true);
      // Same routine as the default group, but with ReuseUnitSpecialInfoViewColumnData choosing
      // the columns.
      AbstractReuseUnitInfoViewColumnData columns = new ReuseUnitSpecialInfoViewColumnData(detailPage, mdfInfoModelFactory, metaClassName);
      buildErrorEntry(detailPage, columns, childInParentParentInChildRUErrors);
    }

    // Parent artifact -> Child artifact -> Reuse Unit
    if (!sameReuseUnitErrors.isEmpty())
    {
      IInformationEntry infoEntry = mdfInfoModelFactory
          .createAndAddInformationEntry(information, Messages.getString("InvalidCoreBoundaryInfoViewCreator.sameRU.title", metaClassName), //$NON-NLS-1$
              LogLevel.ERROR);

      IDetailPage detailPage = mdfInfoModelFactory
          .createAndAddDetailPage(infoEntry, true);

      // Add all columns to detail page
      IColumn ruCol = mdfInfoModelFactory.createAndAddColumn(detailPage, metaClassName, 300);
      IColumn directCoreBoundaryCol = mdfInfoModelFactory.createAndAddColumn(detailPage,
          Messages.getString("InvalidCoreBoundaryInfoViewCreator.sameRU.col.directCoreBoundary") //$NON-NLS-1$
          , 300);
      IColumn childArtifactCol = mdfInfoModelFactory.createAndAddColumn(detailPage,
          Messages.getString("InvalidCoreBoundaryInfoViewCreator.sameRU.col.childArtifact"), 300); //$NON-NLS-1$

      /*
       * For each detail entry add the all affected RUs, the directly affected Artifacts
       */
      for (MDFReuseUnitHierarchyError error : sameReuseUnitErrors)
      {
        // One entry per error. The child wrapper's artifact goes into the direct core boundary
        // column, and the parent's artifact, when a parent wrapper exists, into the child artifact
        // column.
        IDetailEntry detailEntry = mdfInfoModelFactory
            .createAndAddDetailEntry(detailPage);
        mdfInfoModelFactory.createAndAddRefObjectReferenceCell(error.getChildReuseUnitWrapper().getArtifact(), detailEntry, directCoreBoundaryCol);
        if (error.getParentReuseUnitWrapper() != null)
        {
          mdfInfoModelFactory.createAndAddRefObjectReferenceCell(error.getParentReuseUnitWrapper().getArtifact(), detailEntry, childArtifactCol);
        }
        // Every reuse unit of the child wrapper becomes a cell of this same entry in the first
        // column, unlike addAssets, which spreads units over nested entries.
        for (MDFReuseUnit reuseUnit : error.getChildReuseUnitWrapper().getCReuseUnits())
        {
          mdfInfoModelFactory.createAndAddRefObjectReferenceCell(reuseUnit, detailEntry, ruCol);
        }
      }
    }
  }

  /**
   * Joins the NLS names of the reuse units of every parent wrapper with "/". Each name appears
   * once because of the set, and errors without a parent wrapper add nothing.
   */
  private String getAssetAndOrAddinsPlaceholderForHierarchyErrors(Collection<MDFReuseUnitHierarchyError> errors)
  {
    Set<String> reuseUnitClassNames = new HashSet<>();
    for (MDFReuseUnitHierarchyError error : errors)
    {
      if (error.getParentReuseUnitWrapper() != null)
      {
        error.getParentReuseUnitWrapper().getCReuseUnits().stream().forEach(r -> reuseUnitClassNames.add(r.refNLSName()));
      }
    }

    StringBuilder stringBuilder = new StringBuilder();
    for (Iterator<String> iterator = reuseUnitClassNames.iterator(); iterator.hasNext(); )
    {
      String name = iterator.next();
      stringBuilder.append(name);
      if (iterator.hasNext())
      {
        stringBuilder.append("/");
      }
    }

    return stringBuilder.toString();
  }

  /**
   * Moves the errors accepted by isWithinSameReuseUnit out of the given collection into the
   * returned list, so the argument must be modifiable.
   */
  private static Collection<MDFReuseUnitHierarchyError> getAndFilterSameRU(Collection<MDFReuseUnitHierarchyError> errors)
  {
    List<MDFReuseUnitHierarchyError> returnList = errors.stream().filter(MDFReuseUnitHierarchyError::isWithinSameReuseUnit).collect(Collectors
        .toList());
    errors.removeAll(returnList);
    return returnList;
  }

  /**
   * Same move-out pattern as getAndFilterSameRU, for errors accepted by
   * isChildInParentRUAndParentInChildRU.
   */
  private static Collection<MDFReuseUnitHierarchyError> getAndFilterChildInParentRUParentInChildRU(Collection<MDFReuseUnitHierarchyError> errors)
  {
    List<MDFReuseUnitHierarchyError> returnList = errors.stream().filter(MDFReuseUnitHierarchyError::isChildInParentRUAndParentInChildRU).collect(Collectors
            .toList());
    errors.removeAll(returnList);
    return returnList;
  }

  /**
   * A single error gives a one-element list, and a collection gives only its hierarchy-error
   * elements. Null and any other type give an empty list.
   */
  private static Collection<MDFReuseUnitHierarchyError> extractObjectToPrint(Object objectToPrint)
  {
    Collection<MDFReuseUnitHierarchyError> toPrint = new ArrayList<>();
    if (objectToPrint instanceof MDFReuseUnitHierarchyError)
    {
      toPrint.add((MDFReuseUnitHierarchyError) objectToPrint);
    } else if (objectToPrint instanceof Collection)
    {
      Collection<?> colToPrint = (Collection<?>) objectToPrint;

      return colToPrint.stream().filter(o -> o instanceof MDFReuseUnitHierarchyError).map(o -> (MDFReuseUnitHierarchyError) o).collect(Collectors.toList());
    }
    return toPrint;
  }

  /**
   * Builds one top-level entry per error, filling the parent columns from the parent wrapper and
   * the affected columns from the child wrapper, each only when that wrapper is non-null. A
   * missing side keeps an empty reuse-unit list, so addAssets simply leaves its asset column
   * blank.
   */
  private static void buildErrorEntry(IDetailPage detailPage, AbstractReuseUnitInfoViewColumnData columns, Collection<MDFReuseUnitHierarchyError> hierarchyErrors)
  {
    for (MDFReuseUnitHierarchyError error : hierarchyErrors)
    {
      List<MDFReuseUnit> parentReuseUnits = new ArrayList<>();
      List<MDFReuseUnit> childReuseUnits = new ArrayList<>();
      IDetailEntry entry = columns.getMdfInfoModelFactory().createAndAddDetailEntry(detailPage);
      if (error.getParentReuseUnitWrapper() != null)
      {
        columns.getMdfInfoModelFactory().createAndAddRefObjectReferenceCell(error.getParentReuseUnitWrapper().getArtifact(), entry, columns.getParentChildArtifactColumn());
        columns.getMdfInfoModelFactory().createAndAddTextDetailCell(getCoreBoundaryText(error.getParentReuseUnitWrapper()), entry, columns.getParentCoreBoundaryColumn());
        parentReuseUnits = error.getParentReuseUnitWrapper().getCReuseUnits();
      }
      if (error.getChildReuseUnitWrapper() != null)
      {
        columns.getMdfInfoModelFactory().createAndAddRefObjectReferenceCell(error.getChildReuseUnitWrapper().getArtifact(), entry, columns.getAffectedParentArtifactColumn());
        columns.getMdfInfoModelFactory().createAndAddTextDetailCell(getCoreBoundaryText(error.getChildReuseUnitWrapper()), entry, columns.getAffectedCoreBoundaryColumn());
        childReuseUnits = error.getChildReuseUnitWrapper().getCReuseUnits();
      }
      addAssets(columns, parentReuseUnits, childReuseUnits, entry);
    }
  }

  /**
   * The first parent and first child reuse unit go into the error's own entry. Each further pair
   * goes into a nested entry under it. For example, 3 parent units and 1 child unit give P1/C1 in
   * the main entry, P2 in nested entry one and P3 in nested entry two, with the child column empty
   * in both nested entries.
   */
  private static void addAssets(AbstractReuseUnitInfoViewColumnData columns, List<MDFReuseUnit> parentReuseUnits, List<MDFReuseUnit> childReuseUnits, IDetailEntry entry)
  {
    Iterator<MDFReuseUnit> iteratorParent = parentReuseUnits.iterator();
    Iterator<MDFReuseUnit> iteratorChild = childReuseUnits.iterator();
    addAsset(columns.getMdfInfoModelFactory(), columns.getParentAssetColumn(), iteratorParent, entry);
    addAsset(columns.getMdfInfoModelFactory(), columns.getAffectedAssetColumn(), iteratorChild, entry);
    while (hasNext(iteratorParent, iteratorChild))
    {
      IDetailEntry currentEntry = columns.getMdfInfoModelFactory().createAndAddDetailEntry(entry);
      addAsset(columns.getMdfInfoModelFactory(), columns.getParentAssetColumn(), iteratorParent, currentEntry);
      addAsset(columns.getMdfInfoModelFactory(), columns.getAffectedAssetColumn(), iteratorChild, currentEntry);
    }
  }

  /**
   * Consumes at most one element. An exhausted iterator leaves the column empty for this entry.
   */
  private static void addAsset(IMDFInfoModelFactory mdfInfoModelFactory, IColumn parentAssetColumn, Iterator<MDFReuseUnit> iteratorParent, IDetailEntry currentEntry)
  {
    if (iteratorParent.hasNext())
    {
      mdfInfoModelFactory.createAndAddRefObjectReferenceCell(iteratorParent.next(), currentEntry, parentAssetColumn);
    }
  }

  /**
   * True while either side still has reuse units, so the longer list decides how many nested
   * entries are created.
   */
  private static boolean hasNext(Iterator<MDFReuseUnit> iteratorParent, Iterator<MDFReuseUnit> iteratorChild)
  {
    if (!iteratorChild.hasNext() && !iteratorParent.hasNext())
    {
      return false;
    }
    return true;
  }


  /**
   * Any wrapper whose artifact is not core is labelled as boundary.
   */
  private static String getCoreBoundaryText(final ReuseUnitArtifactWrapper wrapper)
  {
    if (wrapper.isCoreArtifact())
    {
      return Messages.getString("InvalidCoreBoundaryInfoViewCreator.core"); //$NON-NLS-1$
    }
    return Messages.getString("InvalidCoreBoundaryInfoViewCreator.boundary"); //$NON-NLS-1$
  }
}
