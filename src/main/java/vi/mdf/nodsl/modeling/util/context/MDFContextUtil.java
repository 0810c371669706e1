package vi.mdf.nodsl.modeling.util.context;

import aquintos.mdf.IMDFModelAccess;

import com.elredor.generalStore.model.IModelContext;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;
import com.vector.annotations.publishedapi.PublishedMethod;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFBaseObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public final class MDFContextUtil {

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private MDFContextUtil() {

      }

    /**
     * returns context ID according to the given object and the corresponding outermost package.
     *
     * @param baseObject
     * @return contextID  String
     */
    @PublishedMethod
    public static String getContextID(MDFBaseObject baseObject) {

       // Any runtime failure, including a null baseObject, is rethrown with a message naming the
       // object. A missing context gives null instead.
       try
       {
          IModelContext context = getContextFromBaseObject(baseObject);

          if (null == context)
          {
             return null;
          }

          return context.getId();
       }
       catch (RuntimeException runtimeException)
       {
          throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextID", baseObject), runtimeException); //$NON-NLS-1$
       }

    }
    
    @PublishedMethod
    public static String getContextID(MDFOutermostPackage outermost) {

        try
        {
           // A null outermost package or database gives null rather than an exception.
           IModelContext context = getContextForOutermost(outermost);

           if (null == context)
           {
              return null;
           }

           return context.getId();
        }
        catch (RuntimeException runtimeException)
        {
           throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextIDForOutermost"), runtimeException); //$NON-NLS-1$
        }

     }

    /**
     *
     * @param baseObject
     * @return Context of the object (if any)
     */
    @KeepSecretFromPublishedApi
    public static IModelContext getContextFromBaseObject(MDFBaseObject baseObject) {
        // A null baseObject throws NullPointerException here, without the wrapping message.
        MDFOutermostPackage outermost = baseObject.mdfGetOutermostPackage();
        return getContextForOutermost(outermost);
    }
    
    /**
     * Gets the context for an outermost package
     * @param outermost The outermost package.
     * @return The context. Returns {@code null} if for example the outermost package could not be found.
     */
    @KeepSecretFromPublishedApi
    public static IModelContext getContextForOutermost(MDFOutermostPackage outermost) {
        // Returns null when the outermost package or its database is missing. Only failures from
        // getDB or getContext are wrapped.
        try {
            if (null == outermost) {
                return null;
            }

            IMDFModelAccess<?, ?> database = outermost.getDB();
            if (null == database) {
                return null;
            }

            return database.getContext();
        } catch (RuntimeException runtimeException) {
            throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextIDForOutermost"), //$NON-NLS-1$
                    runtimeException);
        }
    }
    
    /**
     * Gets the context for a context id
     * @param contextID The context id.
     * @return The context.
     */
    @KeepSecretFromPublishedApi
    public static IModelContext getContext(String contextID) {
        // Unlike the object-based lookups, an unknown ID throws instead of returning null.
        MDFOutermostPackage outermostPackage = MDFLegacyUtilActivator.getDefault().getOutermostPackageByService(contextID);
        if (outermostPackage == null) {
            throw new RuntimeException("No outermostPackage found for contextID: " + contextID);
        }
        // This can still be null when the package has no database.
        return getContextForOutermost(outermostPackage);
    }

    /**
     * Gets the metamodel id for a context id
     * @param contextID The context id.
     * @return The metamodel id.
     */
    @KeepSecretFromPublishedApi
    public static String getMetaModelIdForContextId(String contextID) {
        IModelContext context = getContext(contextID);
        // Throws NullPointerException if the package has no database or the context has no
        // metamodel identifier.
        return context.getMetamodelIdentifier().getId();
    }

    
    /**
     * Method to determine the context ID of a RefObject
     * @param someRefObject - the relevant RefObject
     * @return the context ID or null, if no context ID could be determined
     */
    @KeepSecretFromPublishedApi
    public static String getContextIdForRefObject(RefObject someRefObject)
    {
        IModelContext context = getContext(someRefObject);
        if (context != null) {
            return context.getId();
        }
        return null;
    }
    
    @KeepSecretFromPublishedApi
    public static Optional<String> getContextIDForRefObjects(Collection<RefObject> objects) {
        if (objects.isEmpty()) {
            return Optional.empty();
        }
        // Every element must be an MDFBaseObject, otherwise the cast throws ClassCastException
        // during collect.
        List<MDFBaseObject> mdfBaseObjects = objects.stream().map((RefObject object) -> {
            return (MDFBaseObject) object;
        }).collect(Collectors.toList());
        return getContextID(mdfBaseObjects);
    }

    @KeepSecretFromPublishedApi
    public static Optional<String> getContextID(Collection<? extends MDFBaseObject> objects) {
        if (objects.isEmpty()) {
            return Optional.empty();
        }
        // Only the first element in iteration order decides. The others are not checked for the
        // same context. The result is empty when that element has no context.
        return Optional.ofNullable(getContextID(objects.iterator().next()));
    }

    /**
     * 
     * @param someRefObject The ref object
     * @return The context
     */
    @KeepSecretFromPublishedApi
    public static IModelContext getContext(RefObject someRefObject) {
        try {
            // Resolves the package through MDFObjectUtil.getRepository, but applies the same null
            // steps as getContextForOutermost.
            MDFOutermostPackage outermost = MDFObjectUtil.getRepository(someRefObject);

            if (null == outermost) {
                return null;
            }

            IMDFModelAccess<?, ?> database = outermost.getDB();
            if (null == database) {
                return null;
            }

            return database.getContext();
        } catch (RuntimeException runtimeException) {
            throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextID", someRefObject), //$NON-NLS-1$
                    runtimeException);
        }
    }

    /**
     * Method to determine the original context ID of a RefObject
     * @param someRefObject - the relevant RefObject
     * @return the original context ID or null, if no context ID could be determined
     */
    @KeepSecretFromPublishedApi
    public static String getOriginalContextId(RefObject someRefObject) {
        IModelContext context = getContext(someRefObject);
        if (context != null) {
            // Only legacy contexts are unwrapped; GOutOfScopeModelContext and all other contexts
            // return their own ID.
            if (context instanceof GLegacyModelContext) {
                return ((GLegacyModelContext) context).getOriginalContext();
            } else {
                return context.getId();
            }
        }
        return null;
    }

}
