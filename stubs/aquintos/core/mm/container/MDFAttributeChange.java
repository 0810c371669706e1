package aquintos.core.mm.container;

import javax.jmi.model.AttributeKind;

import ru.novosoft.mdf.impl.MDFAttributeInfo;

/**
 * Stand-in for the host's record of a changed attribute value of {@link #_source}.
 */
public class MDFAttributeChange<T> extends AbstractMDFModelChange<T> {

  public MDFAttributeInfo _attribute;

  public Object _oldValue;

  public Object _newValue;

  public String getAttributeName() {
    return _attribute.getName();
  }

  public AttributeKind getAttributeKind() {
    return _attribute.getAttributeKind();
  }
}
