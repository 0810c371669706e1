package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFObjectProxy;

import com.elredor.generalStore.model.MDFReuseUnitCheckoutStateViolationException;

import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.util.event.MDFObjectProxyCollector;

/**
 * Static helpers for reuse units: reporting check-out state violations to the info view and
 * collecting the proxies of a reuse unit's core and boundary.
 */
public class MDFReuseUnitUtilityInternal
{

   /**
    * Finds all failures in the provided status tree that carry a
    * {@link MDFReuseUnitCheckoutStateViolationException} and adds one information entry and detail page with the
    * corresponding data to the infoview.
    * <p>
    * See {@link #buildInfoviewReuseUnitCheckoutStateViolation(List, RefObject, IStatus)}.
    * 
    * @param sources
    *           The source objects of the failed operation
    * 
    * @param target
    *           The context of the provided invalid status tree
    * 
    * @param status
    *           The status tree containing the errors to print to the infoview.
    */
   public static void printReuseUnitCheckoutStateViolationToInfoView(final List<Object> sources, final RefObject target, final IStatus status)
   {
      // A multi status is only a container, so it recurses into its children and reports only leaf
      // statuses. Nested multi statuses are flattened this way.
      if (status.isMultiStatus())
      {
         final IStatus[] children = status.getChildren();
         for (final IStatus childStatus : children)
         {
            // Children without the ERROR severity bit are skipped together with their whole
            // subtree.
            if (childStatus.matches(IStatus.ERROR))
            {
               MDFReuseUnitUtilityInternal.printReuseUnitCheckoutStateViolationToInfoView(sources, target, childStatus);
            }
         }
      }
      else if (status.getException() instanceof MDFReuseUnitCheckoutStateViolationException)
      {
         // Only a leaf whose exception is a check-out state violation produces an entry; other
         // leaf errors are ignored here.
         MDFReuseUnitUtilityInternal.buildInfoviewReuseUnitCheckoutStateViolation(sources, target, status);
      }
   }

   private static void buildInfoviewReuseUnitCheckoutStateViolation(final List<Object> sources, final RefObject target, final IStatus status)
   {
      // The cast holds because the only caller tests the exception type first.
      final MDFReuseUnitCheckoutStateViolationException exception = (MDFReuseUnitCheckoutStateViolationException) status.getException();

      final IMDFInfoModelFactory infoModelFactory = MDFInfoServiceFactory.getInfoModelFactory();
      final IMDFInfoService infoService = MDFInfoServiceFactory.getInfoService();

      // Without both services nothing is posted and the status is dropped.
      if ((infoService == null) || (infoModelFactory == null))
      {
         return;
      }
      final IInformation createdInfo = infoModelFactory.createInformation(Messages.getString("ReuseUnitUtil.ErrorExecuting"),
            LogLevel.ERROR);

      infoModelFactory.createAndAddInformationEntry(createdInfo, Messages.getString("ReuseUnitUtil.ErrorExecutingMessage"));

      // A single detail entry forms one row. The checked-out reuse unit name, all sources and the
      // target share it across three columns, each 300 wide.
      final IDetailPage detailPage = infoModelFactory.createAndAddDetailPage(createdInfo, true);
      final IDetailEntry detailEntry = infoModelFactory.createAndAddDetailEntry(detailPage);

      final IColumn assetCol = infoModelFactory.createAndAddColumn(detailPage,
            Messages.getString("ReuseUnitUtil.ErrorStatusViewColumnCheckedOut"), 300);
      infoModelFactory.createAndAddTextDetailCell(exception.getReuseUnitName(), detailEntry, assetCol);

      final IColumn sourceCol = infoModelFactory.createAndAddColumn(detailPage, Messages.getString("ReuseUnitUtil.ErrorStatusViewColumnSources"), 300);

      // Sources that are not MDFObjects get no cell. An empty list still leaves the sources column
      // in place, just empty.
      for (final Object source : sources)
      {
         if (source instanceof MDFObject)
         {
            infoModelFactory.createAndAddRefObjectReferenceCell((MDFObject) source, detailEntry, sourceCol);
         }
      }

      final IColumn targetCol = infoModelFactory.createAndAddColumn(detailPage, Messages.getString("ReuseUnitUtil.ErrorStatusViewColumnTarget"), 300);

      // A target that is not an MDFObject, including null, leaves the target cell empty.
      if (target instanceof MDFObject)
      {
         infoModelFactory.createAndAddRefObjectReferenceCell(target, detailEntry, targetCol);
      }

      infoService.postInformation(createdInfo, true);
   }

   /**
    * Collects the proxies of the core and boundary of the given reuse unit.
    * 
    * @param reuseUnit
    *           The unit of which the core and boundary are to be retrieved.
    * @return The core and boundary of the given reuse unit represented by a collection of proxies.
    */
   public static Collection<AbstractMDFObjectProxy> getCoreBoundaryProxies(final MDFReuseUnit reuseUnit)
   {
      // Each call registers a fresh collector, so the result reflects only the current core and
      // boundary.
      final MDFObjectProxyCollector listener = MDFReuseUnitUtilityInternal.internalGetCoreBoundaryProxies(reuseUnit);
      return listener.getAllProxies();
   }

   /**
    * Collects only the {@link MDFObjectProxy} instances of the core and boundary of the given reuse unit.
    * 
    * @param reuseUnit
    *           The unit of which the core and boundary are to be retrieved.
    * @return The core and boundary of the given reuse unit represented by a collection of proxies.
    * @see #getCoreBoundaryProxies(MDFReuseUnit)
    */
   public static Collection<MDFObjectProxy> getVisibleCoreBoundaryProxies(final MDFReuseUnit reuseUnit)
   {
      final MDFObjectProxyCollector listener = MDFReuseUnitUtilityInternal.internalGetCoreBoundaryProxies(reuseUnit);
      return listener.getMDFObjectProxies();
   }

   /**
    * The proxies are gathered as a side effect. The listener only sees accesses made while it is
    * registered on the outermost package.
    */
   private static MDFObjectProxyCollector internalGetCoreBoundaryProxies(final MDFReuseUnit reuseUnit)
   {
      final MDFOutermostPackage outermost = reuseUnit.mdfGetOutermostPackage();
      final MDFObjectProxyCollector listener = new MDFObjectProxyCollector(outermost);
      outermost.addMDFRefusedActionListener(listener);
      try
      {
         // access the core and boundary so the registered listener collects the proxies
         reuseUnit.mdfGetReuseUnitCore().size();
         reuseUnit.mdfGetReuseUnitBoundary().size();
      }
      finally
      {
         // This runs in finally so the listener does not stay registered if reading the core or
         // boundary throws.
         outermost.removeMDFRefusedActionListener(listener);
      }

      return listener;
   }
}
