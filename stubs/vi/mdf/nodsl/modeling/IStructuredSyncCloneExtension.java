package vi.mdf.nodsl.modeling;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's extension that connects a clone to a parent it is in structured sync
 * with.
 */
public interface IStructuredSyncCloneExtension {

  /** Whether the child is a clone in structured sync with the parent. */
  boolean cloneIsInStructuredSync(MDFObject child, MDFObject parent);

  /** Connects the child (a clone, reused or not) to its structured sync parent. */
  void connectCloneToStructuredSyncParent(MDFObject child, boolean isReused, MDFObject parent);
}
