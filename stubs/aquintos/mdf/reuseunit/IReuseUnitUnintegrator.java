package aquintos.mdf.reuseunit;

import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's unintegration of reuse units: collects what to unintegrate, then runs.
 */
public interface IReuseUnitUnintegrator {

  /** Queues the reuse unit for unintegration from the artifact. */
  void enqueue(MDFObject artifact, MDFReuseUnit reuseUnit);

  /** Unintegrates everything queued, forcing the reuse; one result per reuse unit. */
  IResultStatus<List<UnintegrationResult>> executeUnintegrationWithForcedReuse();
}
