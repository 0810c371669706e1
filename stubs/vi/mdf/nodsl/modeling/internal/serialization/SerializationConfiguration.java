package vi.mdf.nodsl.modeling.internal.serialization;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.proxies.IMDFObjectProxyBuilder;
import vi.mdf.nodsl.modeling.internal.proxies.ISerializationProxyTypeProvider;

/**
 * Stand-in for the host's options of writing (IInternalMDFOutermostPackage.writeModel) and
 * reading (readModel) a serialized model: a plain parameter holder.
 */
public class SerializationConfiguration {

  private Collection<MDFObject> _artifactsToSave;
  private boolean _reducedMode;
  private boolean _withoutCheckoutInformation;
  private boolean _forceLoadingRichText;
  private int _defaultProxyType;
  private boolean _serializeProxies = true;
  private ISerializationProxyTypeProvider _proxyTypeProvider;
  private IMDFObjectProxyBuilder _proxyCreator;
  private boolean _generateProxiesForMissingArtifacts;

  /** All artifacts, full form. */
  public SerializationConfiguration() {
  }

  /** The given artifacts (null for all), in full or reduced form. */
  public SerializationConfiguration(Collection<MDFObject> artifactsToSave, boolean reducedMode) {
    _artifactsToSave = artifactsToSave;
    _reducedMode = reducedMode;
  }

  /**
   * Like {@link #SerializationConfiguration(Collection, boolean)}; also whether the check-out
   * information is left out, whether rich texts are loaded first and the proxy type written for
   * artifacts without a proxy type provider.
   */
  public SerializationConfiguration(Collection<MDFObject> artifactsToSave, boolean reducedMode,
      boolean withoutCheckoutInformation, boolean forceLoadingRichText, int defaultProxyType) {
    this(artifactsToSave, reducedMode);
    _withoutCheckoutInformation = withoutCheckoutInformation;
    _forceLoadingRichText = forceLoadingRichText;
    _defaultProxyType = defaultProxyType;
  }

  /** Writes only the given artifacts (null for all). */
  public void setArtifactsToSave(Collection<MDFObject> artifactsToSave) {
    _artifactsToSave = artifactsToSave;
  }

  public void setReducedMode(boolean reducedMode) {
    _reducedMode = reducedMode;
  }

  /** Whether proxies are written too (default true). */
  public void setSerializeProxies(boolean serializeProxies) {
    _serializeProxies = serializeProxies;
  }

  /** Gives the proxy type written for each artifact. */
  public void setProxyTypeProvider(ISerializationProxyTypeProvider proxyTypeProvider) {
    _proxyTypeProvider = proxyTypeProvider;
  }

  /** Whether rich texts are loaded before they are written. */
  public void setForceLoadingRichText(boolean forceLoadingRichText) {
    _forceLoadingRichText = forceLoadingRichText;
  }

  /** Builds the proxies when reading. */
  public void setProxyCreator(IMDFObjectProxyBuilder proxyCreator) {
    _proxyCreator = proxyCreator;
  }

  /** Whether reading creates proxies for referenced artifacts missing from the stream. */
  public void setGenerateProxiesForMissingArtifacts(boolean generateProxiesForMissingArtifacts) {
    _generateProxiesForMissingArtifacts = generateProxiesForMissingArtifacts;
  }

  /** The artifacts to write; null for the whole model. */
  public Collection<MDFObject> getArtifactsToSave() {
    return _artifactsToSave;
  }

  public boolean isGenerateProxiesForMissingArtifacts() {
    return _generateProxiesForMissingArtifacts;
  }

  @Override
  public String toString() {
    return "SerializationConfiguration[artifacts=" + (_artifactsToSave == null ? "all" : _artifactsToSave.size())
        + ", reduced=" + _reducedMode + ", withoutCheckoutInformation=" + _withoutCheckoutInformation
        + ", forceLoadingRichText=" + _forceLoadingRichText + ", defaultProxyType=" + _defaultProxyType
        + ", serializeProxies=" + _serializeProxies + ", proxyTypeProvider=" + _proxyTypeProvider
        + ", proxyCreator=" + _proxyCreator + ", generateProxiesForMissingArtifacts="
        + _generateProxiesForMissingArtifacts + "]";
  }
}
