package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.scope.IMDFScopeChangeListener;
import aquintos.mdf.scope.IScopeDefinition;
import aquintos.mdf.scope.MDFScopeChangeEvent;
import aquintos.mdf.scope.MDFScopeChangeEvent.MDFScopeChangeEventType;
import aquintos.mdf.scope.MDFScopeRoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.TestModel;

/** Shared by the scope tests: an active scope, a scope definition, a recorder of scope events. */
final class ScopeFixture {

  private ScopeFixture() {
  }

  /** The client scope handler of the model with the scope "s" of the roots created and active. */
  static MDFClientScopeHandler activeScope(TestModel m, MDFObject... roots) {
    MDFClientScopeHandler handler = (MDFClientScopeHandler) m.pkg.getMdfScopeHandler();
    handler.createScope("s", "Scope", MDFScopeRoot.create(List.of(roots), false));
    assertTrue(handler.activateScope("s").isOK());
    return handler;
  }

  /** A scope definition listing the artifacts. */
  static IScopeDefinition definition(MDFObject... artifacts) {
    return new IScopeDefinition() {

      @Override
      public String getName() {
        return "Definition";
      }

      @Override
      public String getScopeXmiId() {
        return "definition";
      }

      @Override
      public Collection<IScopeDefinition> getSubScopes() {
        return List.of();
      }

      @Override
      public Collection<String> getCompleteFilteredScopeArtifactXmiids() {
        return Stream.of(artifacts).map(MDFObject::getXMIID).collect(Collectors.toList());
      }

      @Override
      public void replaceXmiids(Map<String, String> old2NewXmiids) {
        // not renamed here
      }
    };
  }

  /** Records the types of the scope events, delayed ones included. */
  static final class Events implements IMDFScopeChangeListener {

    final List<MDFScopeChangeEventType> _types = new ArrayList<>();

    @Override
    public void scopeChanged(MDFScopeChangeEvent event, IProgressMonitor monitor) {
      _types.add(event.getScopeChangeEventType());
    }

    @Override
    public void scopeChanged(Collection<MDFScopeChangeEvent> events, IProgressMonitor monitor) {
      events.forEach(event -> scopeChanged(event, monitor));
    }
  }
}
