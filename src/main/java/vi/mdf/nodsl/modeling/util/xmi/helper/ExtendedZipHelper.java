package vi.mdf.nodsl.modeling.util.xmi.helper;

/**
 * This class encapsulates all the individual helpers to implement several use cases.
 * 
 */
public class ExtendedZipHelper
{
   /**
    * Each helper is created once per instance, and the getters always return that same object.
    * State set through a getter, such as build info, DB infos or properties, is what later write
    * calls use.
    */
   private AuthorityModelHelper _authorityModelHelper = new AuthorityModelHelper();
   private DBInfosHelper _dbInfosHelper = new DBInfosHelper();
   private BuildInfoHelper _buildInfoHelper = new BuildInfoHelper();
   private ModelPropertiesHelper _modelPropertiesHelper = new ModelPropertiesHelper();

   /**
    * @return the authorityModelHelper
    */
   public AuthorityModelHelper getAuthorityModelHelper()
   {
      return _authorityModelHelper;
   }

   /**
    * @return the dbInfosHelper
    */
   public DBInfosHelper getDbInfosHelper()
   {
      return _dbInfosHelper;
   }

   /**
    * @return the buildInfoHelper
    */
   public BuildInfoHelper getBuildInfoHelper()
   {
      return _buildInfoHelper;
   }

   /**
    * @return the modelPropertiesHelper
    */
   public ModelPropertiesHelper getModelPropertiesHelper()
   {
      return _modelPropertiesHelper;
   }
}
