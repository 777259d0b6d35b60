package net.ralsania.bootstrap.instance;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Hands the command-line paths to a running primary instance over its Unix domain socket.
 *
 * <p>The hand-off runs at most {@value #MAX_ROUNDS} rounds. Each round polls the endpoint file and the instance lock
 * every {@value #RETRY_MILLIS} ms inside a connect window. When the primary closes the connection or announces that
 * it is exiting, the round waits for its lock; a new primary showing up during that wait starts the next round.
 * Exhausting the rounds yields {@code EXTRA:rounds}.
 *
 * <ul>
 * <li>{@code ACCEPTED} ends as {@code HANDED_OFF}, so the launcher exits.</li>
 * <li>{@code CLOSING} and a closed connection lead to the lock wait. It ends as {@code PRIMARY} when the lock is won
 *     and as {@code EXTRA:timeout} after {@value #LOCK_WAIT_MILLIS} ms.</li>
 * <li>{@code BUSY} keeps waiting: {@code QUEUED} lifts the start cap, every other {@code BUSY} state caps out at
 *     {@value #START_CAP_MILLIS} ms.</li>
 * <li>A hello {@code DENIED} for {@code token} retries; other denials and unexpected replies end as {@code EXTRA}.</li>
 * <li>No reply within {@value #REPLY_GAP_MILLIS} ms ends as {@code EXTRA:timeout}; a failed connection probes the
 *     lock.</li>
 * </ul>
 *
 * <p>An interrupt restores the thread's flag and ends as {@code EXTRA:interrupted}.
 */
public final class HandOffClient {

  private static final System.Logger LOGGER = System.getLogger(HandOffClient.class.getName());

  /** 10 s to find a primary (endpoint plus working connect) or learn there is none. */
  public static final long CONNECT_WINDOW_MILLIS = 10_000L;

  /** How long a primary may hold the lock without writing an endpoint. */
  public static final long START_WINDOW_MILLIS = 30_000L;

  /** The poll interval for the endpoint and the lock. */
  public static final long RETRY_MILLIS = 100L;

  /** Per-connect, per-read and per-write timeout, via the close watchdog. */
  public static final long REPLY_GAP_MILLIS = 5_000L;

  /** Cap on {@code BUSY} for every state except {@code QUEUED}. */
  public static final long START_CAP_MILLIS = 60_000L;

  /** Wait for a vanished primary's lock to free before starting as a separate instance. */
  public static final long LOCK_WAIT_MILLIS = 30_000L;

  /** The maximum hand-off rounds; exhausting them ends as {@code EXTRA:rounds}. */
  public static final int MAX_ROUNDS = 3;

  private final Path instanceDir;

  private final Path endpointFile;

  private final Path lockFile;

  private final InstanceGate.Deps deps;

  /** The token of the endpoint last dialled, so the lock wait can spot a successor primary's new token. */
  private @Nullable String lastToken;

  /** The hand-off steps, ending as an {@link InstanceGate.Outcome}. */
  private enum Step {
    HANDED_OFF, PRIMARY, EXTRA, WAIT_LOCK, RETRY, CONNECT_FAILED,
    /** The lock wait saw an endpoint with a token other than the one last dialled. */
    NEW_TOKEN
  }

  /** A step plus its {@code EXTRA:} reason (empty for {@code HANDED_OFF} and {@code PRIMARY}). */
  private record Result(Step step, String reason) {

    static Result of(Step aStep) {
      return new Result(aStep, "");
    }

    static Result extra(String aReason) {
      return new Result(Step.EXTRA, aReason);
    }
  }

  /** A peer that did not answer in time: the watchdog closed the channel. The fallback is {@code EXTRA}. The cause is
   *  the {@link java.nio.channels.ClosedChannelException} the close produced. */
  private static final class ReplyTimeout extends IOException {

    private static final long serialVersionUID = 1L;

    ReplyTimeout(ClosedChannelException aCause) {
      super("no reply within " + REPLY_GAP_MILLIS + " ms", aCause);
    }
  }

  HandOffClient(Path aInstanceDir, InstanceGate.Deps aDeps) {
    instanceDir = aInstanceDir;
    endpointFile = aInstanceDir.resolve("endpoint");
    lockFile = aInstanceDir.resolve("instance.lock");
    deps = aDeps;
  }

  InstanceGate.Outcome run(List<String> aPaths) {
    try {
      // Each round restarts the connect window with a fresh clock, so the worst case is about
      // three connect or start windows plus three lock waits.
      for (int round = 0; round < MAX_ROUNDS; round++) {
        Result r = connectWindow(aPaths);
        if (r.step() != Step.WAIT_LOCK) {
          return outcome(r);
        }
        Result w = lockWait();
        // A new token means a successor primary holds the lock: hand off to it in the next round. Anything else
        // ends the hand-off.
        if (w.step() != Step.NEW_TOKEN) {
          return outcome(w);
        }
        LOGGER.log(System.Logger.Level.INFO, "Single instance: a new primary took the lock during the wait; "
            + "handing off to it (round " + (round + 2) + ")");
      }
      return extra("rounds");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return extra("interrupted");
    }
  }

  private InstanceGate.Outcome outcome(Result aResult) {
    return switch (aResult.step()) {
      case HANDED_OFF -> new InstanceGate.Outcome(InstanceGate.Kind.HANDED_OFF, "", instanceDir);
      case PRIMARY -> new InstanceGate.Outcome(InstanceGate.Kind.PRIMARY, "", instanceDir);
      // Every other step lands here with its reason; CONNECT_FAILED, RETRY and NEW_TOKEN never
      // reach it, because the loops consume them first.
      default -> extra(aResult.reason());
    };
  }

  private InstanceGate.Outcome extra(String aReason) {
    LOGGER.log(System.Logger.Level.INFO, "Single instance: no hand-off (" + aReason + "); starting as a separate instance");
    return new InstanceGate.Outcome(InstanceGate.Kind.EXTRA, aReason, instanceDir);
  }

  /** Polls the endpoint and the lock until a listener answers, the lock is won, or the window runs out. */
  private Result connectWindow(List<String> aPaths) throws InterruptedException {
    long start = deps.clock().nanoTime();
    // This is only true when the previous poll read an endpoint marked without a listener; a
    // missing endpoint in between resets it.
    boolean noListenerBefore = false;
    while (true) {
      Optional<Endpoint> endpoint = Endpoint.read(endpointFile);
      // An endpoint without a listener on two consecutive reads ends the round; a single read is not enough.
      boolean noListener = endpoint.isPresent() && endpoint.get().noListener();
      if (noListener && noListenerBefore) {
        return Result.extra("no-listener");
      }
      noListenerBefore = noListener;
      // Probe the lock when there is no usable endpoint to dial.
      boolean probeLock = endpoint.isEmpty() || noListener;
      if (endpoint.isPresent() && !noListener) {
        Result attempt = tryEndpoint(endpoint.get(), aPaths);
        if (attempt.step() == Step.CONNECT_FAILED) {
          // The primary may be gone or exiting: check the lock.
          probeLock = true;
        } else if (attempt.step() != Step.RETRY) {
          // HANDED_OFF, EXTRA or WAIT_LOCK
          return attempt;
        }
      }

      boolean starting = false;
      if (probeLock) {
        LockProbe.Status lock = deps.lockProbe().tryLock(lockFile);
        if (lock == LockProbe.Status.ACQUIRED) {
          // The primary is gone and this process becomes the primary. Remove the dead primary's endpoint so nobody
          // dials it.
          InstanceGate.deleteStaleEndpoint(endpointFile);
          return Result.of(Step.PRIMARY);
        }
        if (lock == LockProbe.Status.UNSUPPORTED) {
          return Result.extra("no-lock-support");
        }
        // HELD: a primary that has written no endpoint yet gets the longer start window.
        starting = endpoint.isEmpty();
      }

      Result expired = expired(start, starting);
      if (expired != null) {
        return expired;
      }
      // A RETRY from a token denial also comes here, so the next dial rereads the endpoint file
      // and picks up a rewritten token.
      deps.clock().sleep(RETRY_MILLIS);
    }
  }

  /**
   * Whether the connect window has run out, as the terminal result, or {@code null} to keep polling. While
   * {@code aStarting}, the primary holds the lock but has written no endpoint yet, and the window is
   * {@value #START_WINDOW_MILLIS} ms; otherwise it is {@value #CONNECT_WINDOW_MILLIS} ms.
   */
  private @Nullable Result expired(long aStartNanos, boolean aStarting) {
    // The deadline is measured from the start of the round, so switching between the short and
    // long windows never resets it.
    long elapsed = elapsedMillis(aStartNanos);
    if (aStarting) {
      if (elapsed < START_WINDOW_MILLIS) {
        return null;
      }
      LOGGER.log(System.Logger.Level.INFO, "Single instance: the primary holds the lock but wrote no endpoint"
          + " within " + START_WINDOW_MILLIS + " ms");
      return Result.extra("no-endpoint");
    }
    if (elapsed < CONNECT_WINDOW_MILLIS) {
      return null;
    }
    return Result.extra("timeout");
  }

  /** Dials one endpoint, remembering its token, after checking a socket directory outside the instance directory. */
  private Result tryEndpoint(Endpoint aEndpoint, List<String> aPaths) {
    // This is recorded before the directory check and the dial, so the lock wait compares against
    // the endpoint that was actually read, even if dialling it failed.
    lastToken = aEndpoint.token().orElse("");
    // The noListener check in connectWindow comes first; this relies on an endpoint with a
    // listener always carrying a socket path.
    Path socket = aEndpoint.socket().orElseThrow();
    // A socket outside the instance directory gets the strict owner-only check before it is dialled, so a foreign
    // directory never receives the command-line paths. The instance directory itself was checked on entry.
    Path socketDir = socket.toAbsolutePath().getParent();
    // A socket path without a parent is dialled without the check.
    if (socketDir != null && !socketDir.equals(instanceDir.toAbsolutePath())) {
      String why = deps.dirCheck().verifyStrictOwnerOnly(socketDir, instanceDir);
      if (why != null) {
        LOGGER.log(System.Logger.Level.INFO, "Single instance: socket directory refused: " + why);
        return Result.extra("dir-check");
      }
    }
    // A missing token is sent as an empty string.
    return attempt(socket, aEndpoint.token().orElse(""), aPaths);
  }

  /** Polls the lock after the primary went away. Ends as {@link Step#PRIMARY} when the lock is won, as
   *  {@link Step#NEW_TOKEN} when the endpoint carries a token other than the one last dialled, as
   *  {@code EXTRA:no-listener} for an endpoint without a listener, as {@code EXTRA:no-lock-support} when the lock cannot
   *  be used, and as {@code EXTRA:timeout} after {@value #LOCK_WAIT_MILLIS} ms.
   */
  private Result lockWait() throws InterruptedException {
    long start = deps.clock().nanoTime();
    while (true) {
      switch (deps.lockProbe().tryLock(lockFile)) {
        case ACQUIRED -> {
          // The primary exited: become the primary and remove its stale endpoint first.
          InstanceGate.deleteStaleEndpoint(endpointFile);
          return Result.of(Step.PRIMARY);
        }
        case UNSUPPORTED -> {
          return Result.extra("no-lock-support");
        }
        default -> {
          // Still held: look for an endpoint of a successor primary.
          Optional<Endpoint> endpoint = Endpoint.read(endpointFile);
          if (endpoint.isPresent()) {
            Endpoint e = endpoint.get();
            if (e.noListener()) {
              return Result.extra("no-listener");
            }
            String token = e.token().orElse("");
            // A missing token reads as an empty string, as it was recorded when dialled, so the
            // same endpoint that was dialled before keeps the wait going.
            if (!token.equals(lastToken)) {
              return Result.of(Step.NEW_TOKEN);
            }
          }
          if (elapsedMillis(start) >= LOCK_WAIT_MILLIS) {
            return Result.extra("timeout");
          }
          deps.clock().sleep(RETRY_MILLIS);
        }
      }
    }
  }

  /** One hand-off attempt: HANDED_OFF, EXTRA:&lt;reason&gt;, WAIT_LOCK when the primary closed the connection or is
   *  exiting, RETRY on a token denial, or CONNECT_FAILED.
   */
  private Result attempt(Path aSocket, String aToken, List<String> aPaths) {
    try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
      // The guard covers only the connect; each later read and write gets its own five-second
      // guard.
      try (CloseWatchdog.Guard guard = deps.watchdog().guard(channel, REPLY_GAP_MILLIS)) {
        channel.connect(UnixDomainSocketAddress.of(aSocket));
      } catch (IOException e) {
        LOGGER.log(System.Logger.Level.DEBUG, "Single instance: connect to " + aSocket + ": " + e);
        return Result.of(Step.CONNECT_FAILED);
      }
      return process(channel, aToken, aPaths);
    } catch (ReplyTimeout e) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: " + e.getMessage());
      return Result.extra("timeout");
    } catch (EOFException e) {
      // The primary closed the connection: wait for its lock.
      LOGGER.log(System.Logger.Level.INFO, "Single instance: the primary closed the connection; waiting for its lock");
      return Result.of(Step.WAIT_LOCK);
    } catch (IOException e) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: connection failed: " + e);
      return Result.of(Step.CONNECT_FAILED);
    }
  }

  /** The hello, then OPEN and the BUSY/ACCEPTED/CLOSING/DENIED tail. */
  private Result process(SocketChannel aChannel, String aToken, List<String> aPaths) throws IOException {
    write(aChannel, WireCodec.hello(aToken));
    List<String> hello = WireCodec.lines(read(aChannel));
    // The reply is assumed to have at least one line; an empty frame would throw here rather than
    // be reported as a protocol error.
    if ("DENIED".equals(hello.get(0))) {
      return denied(hello);
    }
    // The second hello line carries the primary's pid for the foreground grant.
    if (!hello.get(0).startsWith("RALSANIA-INSTANCE ") || hello.size() < 2) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: unexpected hello: " + hello.get(0));
      return Result.extra("protocol");
    }

    // The splash is closed and the grant given only after a valid hello, since the exchange is
    // then likely to end with the primary taking the foreground.
    closeSplash();
    grantForeground(hello.get(1));

    write(aChannel, WireCodec.open(aPaths));
    return replies(aChannel);
  }

  /** Waits out BUSY: QUEUED lifts the cap, every other state ends {@code EXTRA:start-cap} at {@link #START_CAP_MILLIS}. */
  private Result replies(SocketChannel aChannel) throws IOException {
    long opened = deps.clock().nanoTime();
    boolean capped = true;
    while (true) {
      List<String> reply = WireCodec.lines(read(aChannel));
      switch (reply.get(0)) {
        case "ACCEPTED" -> { return Result.of(Step.HANDED_OFF); }
        case "CLOSING" -> {
          LOGGER.log(System.Logger.Level.INFO, "Single instance: the primary is exiting; waiting for its lock");
          return Result.of(Step.WAIT_LOCK);
        }
        case "DENIED" -> {
          String reason = reply.size() > 1 ? reply.get(1) : "";
          LOGGER.log(System.Logger.Level.INFO, "Single instance: the primary refused the files (" + reason + ")");
          return Result.extra("denied-" + reason);
        }
        case "BUSY" -> {
          String state = reply.size() > 1 ? reply.get(1) : "";
          if ("QUEUED".equals(state)) {
            // Queued: lift the cap for the rest of the exchange.
            capped = false;
          } else if (capped && elapsedMillis(opened) >= START_CAP_MILLIS) {
            LOGGER.log(System.Logger.Level.INFO,
                "Single instance: the primary did not finish starting within " + START_CAP_MILLIS + " ms");
            return Result.extra("start-cap");
          }
        }
        default -> {
          LOGGER.log(System.Logger.Level.INFO, "Single instance: unexpected reply: " + reply.get(0));
          return Result.extra("protocol");
        }
      }
    }
  }

  /** A hello DENIED: a {@code token} denial retries, anything else is final. */
  private static Result denied(List<String> aHello) {
    String reason = aHello.size() > 1 ? aHello.get(1) : "";
    // A token denial means the endpoint was read while the primary was rewriting it, so the round
    // polls again rather than giving up.
    if ("token".equals(reason)) {
      return Result.of(Step.RETRY);
    }
    LOGGER.log(System.Logger.Level.INFO, "Single instance: the primary denied the hand-off (" + reason + ")");
    return Result.extra("denied-" + reason);
  }

  /** Closes the splash screen before the hand-off; a failure is only logged. */
  private void closeSplash() {
    try {
      deps.splashCloser().run();
    } catch (RuntimeException | Error e) {
      LOGGER.log(System.Logger.Level.DEBUG, "Single instance: closing the splash screen: " + e);
    }
  }

  /** Grants the primary the right to take the foreground; granted, refused or unavailable all continue the hand-off. */
  private void grantForeground(String aPid) {
    long pid;
    try {
      // A pid wider than an int is truncated by the Windows grant's int cast.
      pid = Long.parseLong(aPid.strip());
    } catch (NumberFormatException e) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: no pid in the hello back: " + aPid);
      return;
    }
    try {
      ForegroundGrant.Result r = deps.grant().allow(pid);
      LOGGER.log(System.Logger.Level.INFO, "Single instance: foreground grant to pid " + pid + ": "
          + (r.bool() != 0 ? "granted" : "refused") + " (last error " + r.lastError() + ")");
    } catch (ForegroundGrant.NativeCallException | RuntimeException | Error t) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: foreground grant unavailable: " + t);
    }
  }

  private void write(SocketChannel aChannel, String aFrame) throws IOException {
    // The watchdog closes a stalled channel, which surfaces as ClosedChannelException: report it as a reply timeout.
    try (CloseWatchdog.Guard guard = deps.watchdog().guard(aChannel, REPLY_GAP_MILLIS)) {
      WireCodec.write(aChannel, aFrame);
    } catch (ClosedChannelException e) {
      throw new ReplyTimeout(e);
    }
  }

  private String read(SocketChannel aChannel) throws IOException {
    try (CloseWatchdog.Guard guard = deps.watchdog().guard(aChannel, REPLY_GAP_MILLIS)) {
      return WireCodec.read(aChannel);
    } catch (ClosedChannelException e) {
      throw new ReplyTimeout(e);
    }
  }

  private long elapsedMillis(long aSinceNanos) {
    // This uses nanoTime differences, so changes to the wall clock never shorten or extend a
    // window.
    return TimeUnit.NANOSECONDS.toMillis(deps.clock().nanoTime() - aSinceNanos);
  }

}
