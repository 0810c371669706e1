/*
 * Writes the XMI.header block of an export. It holds an XMI.metamodel element with the name,
 * version and metamodel change id of the model's outermost package, followed by an
 * XMI.documentation element. That element contains optional database model info, the exporter name
 * and version, and a notice. Each element written is followed by a newline, while indentation is
 * left to XMLSupport through doIndent.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.mdf.dblayer.IModelInfo;
import aquintos.mdf.xmisynchronize.XMIExporterVersion;
import aquintos.utilities.Convert;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class MDFXMIHeaderAppender {

  private XMLSupport _support;
  private IModelInfo _modelInfo;
  private XMIExporterVersion _exporterVersion;
  private String _applicationName;

  public MDFXMIHeaderAppender(XMLSupport support,IModelInfo modelInfo,XMIExporterVersion exporterVersion,String applicationName) {
    _support = support;
    _modelInfo = modelInfo;
    _exporterVersion = exporterVersion;
    _applicationName = applicationName;
  }
  /**
   * The model is used only to reach its outermost package; the exporter version must not be null,
   * since its toString() result is written directly.
   */
  public void appendElement(Writer writer,boolean doIndent,MDFObject model) throws IOException {
    _support.appendOpenElement(writer, "XMI.header",null,doIndent);
    appendNewLine(writer);
    Map<String,String> attrMap = new HashMap<String, String>();
    MDFOutermostPackage outermostPackage = model.mdfGetOutermostPackage();

    attrMap.put("xmi.name",Convert.toString(outermostPackage.mdfGetModelName()));
    attrMap.put("xmi.version",Convert.toString(outermostPackage.mdfGetModelVersion()));
    attrMap.put("xmi.metamodelChangeId",Convert.toString(outermostPackage.mdfGetMetamodelChangeId()));
    _support.appendEmptyElement(writer, "XMI.metamodel",attrMap,doIndent);
    appendNewLine(writer);
    _support.appendOpenElement(writer, "XMI.documentation",null,doIndent);
    appendNewLine(writer);

    appendModelInfoIfNecessary(writer,doIndent);
    _support.appendValueElement(writer, "XMI.exporter", null,_applicationName, doIndent);
    appendNewLine(writer);
    _support.appendValueElement(writer, "XMI.exporterVersion", null,_exporterVersion.toString(), doIndent);
    appendNewLine(writer);
    _support.appendValueElement(writer, "XMI.notice", null,HeaderUtilities.createNotice(), doIndent);
    appendNewLine(writer);
    _support.appendCloseElement(writer, "XMI.documentation",doIndent);
    appendNewLine(writer);
    _support.appendCloseElement(writer, "XMI.header",doIndent);
    appendNewLine(writer);
  }

  private void appendModelInfoIfNecessary(Writer writer,boolean doIndent) throws IOException {
    // XMI.dbmodel is written only when model info was supplied; xmi.uuid is omitted for a null
    // UUID, while both version attributes are always present.
    if (_modelInfo != null) {
      HashMap<String, String> attrMap = new HashMap<String, String>();

      if (_modelInfo.getModelUUID() != null){
        attrMap.put("xmi.uuid", _modelInfo.getModelUUID());
      }
      attrMap.put("xmi.majorVersion", Convert.toString(_modelInfo.getMajorVersion()));
      attrMap.put("xmi.minorVersion", Convert.toString(_modelInfo.getMinorVersion()));
      _support.appendEmptyElement(writer, "XMI.dbmodel",attrMap,doIndent);
      appendNewLine(writer);
    }
  }

  private static void appendNewLine(Writer writer) throws IOException {
    writer.write("\n"); //$NON-NLS-1$
  }
}
