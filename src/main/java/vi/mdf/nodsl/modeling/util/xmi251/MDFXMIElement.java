package vi.mdf.nodsl.modeling.util.xmi251;

import org.xml.sax.Attributes;

/**
 * This class represents a XMI element in a mdf file
 * 
 */
public class MDFXMIElement
{
   private String _uri;
   private String _name;
   private Attributes _attributes;
   private String _qName;

   /**
    * @param uri
    * @param name
    * @param qName
    * @param attributes
    */
   public MDFXMIElement(String uri, String name, String qName, Attributes attributes)
   {
      // The Attributes reference is kept as given, and nothing is copied here.
      super();
      this._uri = uri;
      this._name = name;
      this._qName = qName;
      this._attributes = attributes;
   }

   /**
    * @return uri
    */
   public String getURI()
   {
      return _uri;
   }

   /**
    * @return name
    */
   public String getName()
   {
      return _name;
   }

   /**
    * @return qName
    */
   public String getQName()
   {
      return _qName;
   }

   /**
    * @return Attributes
    */
   public Attributes getAttributes()
   {
      return _attributes;
   }

}
