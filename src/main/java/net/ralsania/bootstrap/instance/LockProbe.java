package net.ralsania.bootstrap.instance;

import java.nio.file.Path;

/** Attempts the instance lock. {@link Status#ACQUIRED} means no primary is running, {@link Status#HELD} means a
 *  primary is present and {@link Status#UNSUPPORTED} means the lock cannot be used, so the gate fails open. */
@FunctionalInterface
public interface LockProbe {
  Status tryLock(Path aLockFile);
  /**
   * UNSUPPORTED covers any failure to create, open or lock the file, not just filesystems without
   * locking.
   */
  enum Status { ACQUIRED, HELD, UNSUPPORTED }
}
