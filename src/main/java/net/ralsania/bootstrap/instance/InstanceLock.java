package net.ralsania.bootstrap.instance;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The {@code instance.lock} mutual exclusion through a kernel file lock.
 *
 * <p>{@link #tryLock} opens the channel and tries a non-blocking lock of the region {@code (0, 1)}:
 *
 * <ul>
 * <li>A {@code null} lock returns {@link LockProbe.Status#HELD} after closing the channel.</li>
 * <li>An {@link OverlappingFileLockException} (this JVM already holds the lock) keeps the channel open and returns
 *     {@link LockProbe.Status#HELD}.</li>
 * <li>Any I/O or runtime failure returns {@link LockProbe.Status#UNSUPPORTED}.</li>
 * </ul>
 *
 * <p>Every acquired lock and every channel that hit an overlapping lock is retained for the JVM lifetime in a
 * process-wide list, so the lock is released only when the process ends.
 */
public final class InstanceLock implements LockProbe {

  private static final System.Logger LOGGER = System.getLogger(InstanceLock.class.getName());

  /** The acquired locks; both lists are touched only under {@code synchronized}. */
  private static final List<FileLock> HELD = new ArrayList<>();

  /** Every channel whose {@code tryLock} threw {@code OverlappingFileLockException}, parked for the JVM lifetime,
   *  since closing it could release the lock this process holds on the file. */
  private static final List<FileChannel> OVERLAPPING = new ArrayList<>();

  /** Opens the channel an acquire attempt holds, so a test injects a double. */
  private final ChannelOpener opener;

  /** The production opener: {@code FileChannel.open(path, CREATE, READ, WRITE)}. */
  public InstanceLock() {
    this(aLockFile -> FileChannel.open(aLockFile, StandardOpenOption.CREATE, StandardOpenOption.READ,
        StandardOpenOption.WRITE));
  }

  InstanceLock(ChannelOpener aOpener) {
    opener = aOpener;
  }

  @Override
  public synchronized Status tryLock(Path aLockFile) {
    FileChannel channel = null;
    try {
      // Create the lock file's directory if it is missing.
      Path parent = aLockFile.getParent();
      if (parent != null) {
        // A failure to create the directory falls into UNSUPPORTED, as does a failure to open the
        // file.
        Files.createDirectories(parent);
      }
      channel = opener.open(aLockFile);
      FileLock lock;
      try {
        // The lock is exclusive and covers only the first byte, so the file's contents never
        // matter.
        lock = channel.tryLock(0L, 1L, false);
      } catch (OverlappingFileLockException e) {
        // This channel is kept open because closing any channel to the file can drop the lock this
        // JVM already holds on it.
        OVERLAPPING.add(channel);
        return Status.HELD;
      }
      if (lock == null) {
        // Another process holds the lock: release the channel.
        channel.close();
        return Status.HELD;
      }
      // The lock is kept in a static list so that it stays reachable and the channel stays open
      // until the process exits.
      HELD.add(lock);
      return Status.ACQUIRED;
    } catch (IOException | RuntimeException e) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: cannot lock " + aLockFile + " (" + e
          + "); running as a separate instance");
      // This runs only after a failure, so it never closes a channel whose lock is held.
      closeQuietly(channel);
      return Status.UNSUPPORTED;
    }
  }

  /** The locks retained for the JVM lifetime. */
  static synchronized List<FileLock> held() {
    // The returned list is an immutable snapshot, so callers cannot change the retained locks.
    return List.copyOf(HELD);
  }

  private static void closeQuietly(@Nullable FileChannel aChannel) {
    if (aChannel == null) {
      return;
    }
    try {
      aChannel.close();
    } catch (IOException e) {
      LOGGER.log(System.Logger.Level.DEBUG, "Single instance: closing a failed lock channel: " + e);
    }
  }

  /** Opens the lock file; package-private so a test hands back a double. */
  @FunctionalInterface
  interface ChannelOpener {
    FileChannel open(Path aLockFile) throws IOException;
  }
}
