/*
 * Checks that a recording opened by execWithMissingInScopeXmiIdRecording collects the XMI IDs of
 * unloaded proxies that only the calling thread meets. Access from another thread is not recorded,
 * and the no-read-access set stays empty.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.scope.MissingInScopeXmiIdUtil.MissingInScopeXmiIdRecordingAutoCloseable;

class MissingInScopeXmiIdUtilTest {

  @Test
  void recordsTheTargetsNotLoadedThatThisThreadMeetsWhileOpen() throws Exception {
    TestModel m = TestModel.create();
    String b = m.b.getXMIID();
    // Replacing b by a proxy leaves a's partner unloaded, so reading it later meets the proxy.
    m.pkg.replaceMdfObjectByProxy(m.b.getUUID(), b, false);

    try (MissingInScopeXmiIdRecordingAutoCloseable<?> recording = MissingInScopeXmiIdUtil
        .execWithMissingInScopeXmiIdRecording(m.pkg)) {
      CompletableFuture.runAsync(() -> m.a.getPartner()).get();
      // The read on another thread has finished, yet nothing is recorded for it.
      assertTrue(recording.getObjectProxyXmiIds().isEmpty());
      // Reading the unloaded partner yields null, and on this thread it records b's XMI ID.
      assertNull(m.a.getPartner());
      assertEquals(Set.of(b), recording.getObjectProxyXmiIds());
      assertTrue(recording.getNoReadAccessProxyXmiIds().isEmpty());
    }
  }
}
