package net.ralsania.bootstrap.instance;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Decides whether this launch is the primary instance or hands the command-line files to one that is running.
 *
 * <p>The flow is fail-open: every failure degrades to {@link Kind#EXTRA} and the application starts anyway.
 * {@link #enter} returns {@code HANDED_OFF} only when a primary acknowledged the files. The outcome is published as
 * {@code bootstrap.instance.outcome}; a {@code PRIMARY} also publishes {@code bootstrap.instance.dir} and
 * {@code bootstrap.instance.locked}.
 *
 * <p>Every platform effect is injected through {@link Deps}, so the logic is testable with doubles.
 * {@link #deleteStaleEndpoint} is static because both {@link #enter} and the hand-off client call it.
 */
public final class InstanceGate {

  private static final System.Logger LOGGER = System.getLogger(InstanceGate.class.getName());

  /** {@code -D} property carrying the owner-only instance directory to a primary. */
  public static final String DIR_PROPERTY = "bootstrap.instance.dir";

  /** {@code -D} boolean, set only for a {@link Kind#PRIMARY}: this process owns the instance lock. */
  public static final String LOCKED_PROPERTY = "bootstrap.instance.locked";

  /** {@code -D} property carrying the outcome token to the bootstrap. */
  public static final String OUTCOME_PROPERTY = "bootstrap.instance.outcome";

  /** The outcome token for a gate that did not run. */
  public static final String OUTCOME_OFF = "OFF";

  /** The outcome token for a primary that owns the instance. */
  public static final String OUTCOME_PRIMARY = "PRIMARY";

  /** The outcome token prefix for an extra instance; the suffix is the reason. */
  public static final String OUTCOME_EXTRA_PREFIX = "EXTRA:";

  /** The {@code EXTRA} reason for a gate that threw; the cause is on a {@link System.Logger WARNING} record. */
  public static final String REASON_ERROR = "error";

  /** What should happen to this launch. */
  public enum Kind {

    /** No live primary; this process is the primary. */
    PRIMARY,

    /** A primary acknowledged; this process is a hand-off client. */
    HANDED_OFF,

    /** The gate cannot mediate; start a separate instance (fail-open). */
    EXTRA,

    /** The feature is off; the gate did not run at all. */
    OFF
  }

  /**
   * The decision plus the reason for an {@code EXTRA} outcome, so a reader can tell {@code EXTRA:no-endpoint} from
   * {@code EXTRA:timeout}.
   *
   * @param kind the decision.
   * @param reason the {@code EXTRA} reason; empty for {@code HANDED_OFF} and {@code PRIMARY}.
   * @param instanceDir the owner-only instance directory.
   */
  public record Outcome(Kind kind, String reason, Path instanceDir) {

    /** The outcome token published as {@link #OUTCOME_PROPERTY}. A {@code HANDED_OFF} token is never published. */
    public String token() {
      return switch (kind) {
        case PRIMARY -> OUTCOME_PRIMARY;
        case HANDED_OFF -> "HANDED_OFF";
        // The reason comes from fixed strings, from pathsOf messages, or from "denied-" plus
        // whatever reason the primary sent.
        case EXTRA -> OUTCOME_EXTRA_PREFIX + reason;
        case OFF -> OUTCOME_OFF;
      };
    }

    /**
     * Publishes the outcome token, and for a {@code PRIMARY} the instance directory and the lock flag, as system
     * properties. A {@code HANDED_OFF} publishes nothing.
     */
    public void publish() {
      // A HANDED_OFF launch exits, so no property is set for it.
      if (kind == Kind.HANDED_OFF) {
        return;
      }
      // A published EXTRA sets neither the directory property nor the locked flag, so the
      // application sees that it owns no lock.
      System.setProperty(OUTCOME_PROPERTY, token());
      if (kind == Kind.PRIMARY) {
        System.setProperty(DIR_PROPERTY, instanceDir.toString());
        System.setProperty(LOCKED_PROPERTY, "true");
      }
    }
  }

  /**
   * The seams the gate needs from its environment, injected so tests substitute doubles.
   *
   * @param clock the time source and sleeper of the hand-off loops.
   * @param lockProbe the instance lock.
   * @param dirCheck the owner-only directory checks.
   * @param platform the detected OS.
   * @param grant the foreground grant performer.
   * @param watchdog the close watchdog bounding socket operations.
   * @param splashCloser closes the splash screen before the hand-off.
   */
  public record Deps(Clock clock, LockProbe lockProbe, DirCheck dirCheck, Platform platform, ForegroundGrant grant,
      CloseWatchdog watchdog, Runnable splashCloser) {

    /** The production wiring: the detected OS platform, its real foreground grant and the daemon close watchdog. */
    public static Deps defaults() {
      Platform platform = Platform.current();
      return new Deps(Clock.SYSTEM, new InstanceLock(), DirCheck.DEFAULT, platform, ForegroundGrant.forPlatform(platform),
          CloseWatchdog.daemon(), InstanceGate::closeSplashScreen);
    }
  }

  private InstanceGate() {
  }

  /**
   * Records {@code bootstrap.instance.outcome=OFF}: the gate did not run this launch.
   */
  public static void publishOff() {
    System.setProperty(OUTCOME_PROPERTY, OUTCOME_OFF);
  }

  /**
   * Records {@code bootstrap.instance.outcome=EXTRA:error} for a gate that threw, so the failure stays fail-open.
   */
  public static void publishError(RuntimeException aFailure) {
    LOGGER.log(System.Logger.Level.WARNING,
        "Single instance: the gate failed; starting as a separate instance", aFailure);
    System.setProperty(OUTCOME_PROPERTY, OUTCOME_EXTRA_PREFIX + REASON_ERROR);
  }

  /** Runs the gate with production dependencies. See {@link #enter(Path, String[], Path, Deps)}. */
  public static Outcome enter(Path aScope, String[] aArgs, Path aUserDir) {
    return enter(aScope, aArgs, aUserDir, Deps.defaults());
  }

  /**
   * Decides PRIMARY, HANDED_OFF or EXTRA for this launch, ensuring the owner-only instance directory first.
   *
   * @param aScope the scope root the instance directory lives in.
   * @param aArgs the raw command-line arguments.
   * @param aUserDir the working directory relative paths resolve against.
   * @param aDeps the platform seams.
   * @return the outcome.
   */
  public static Outcome enter(Path aScope, String[] aArgs, Path aUserDir, Deps aDeps) {
    Path instanceDir = aScope.resolve("instance");
    // A non-null result is the refusal reason; the lock is never tried in a directory that failed
    // the check.
    String why = aDeps.dirCheck().ensureOwnerOnly(instanceDir);
    if (why != null) {
      LOGGER.log(System.Logger.Level.INFO,
          "Single instance: instance directory refused (" + why + "); starting as a separate instance");
      return new Outcome(Kind.EXTRA, "dir-check", instanceDir);
    }

    Path lockFile = instanceDir.resolve("instance.lock");
    return switch (aDeps.lockProbe().tryLock(lockFile)) {
      // ACQUIRED means there is no live primary. Remove any leftover endpoint before anyone dials it.
      case ACQUIRED -> {
        // The endpoint is removed while this process holds the lock, so no other launch can race
        // to recreate it before the application writes its own.
        deleteStaleEndpoint(instanceDir.resolve("endpoint"));
        yield new Outcome(Kind.PRIMARY, "", instanceDir);
      }
      case UNSUPPORTED -> new Outcome(Kind.EXTRA, "no-lock-support", instanceDir);
      // The lock channel of a HELD probe is already closed here, or else parked, so the hand-off
      // client can probe again.
      case HELD -> handOff(instanceDir, aArgs, aUserDir, aDeps);
    };
  }

  private static Outcome handOff(Path aInstanceDir, String[] aArgs, Path aUserDir, Deps aDeps) {
    List<String> paths;
    try {
      paths = pathsOf(aArgs, aUserDir);
    } catch (IllegalArgumentException e) {
      // The paths cannot be sent to the primary: start as a separate instance instead.
      String reason = String.valueOf(e.getMessage());
      LOGGER.log(System.Logger.Level.INFO, "Single instance: " + reason + "; starting as a separate instance");
      return new Outcome(Kind.EXTRA, reason, aInstanceDir);
    }
    return new HandOffClient(aInstanceDir, aDeps).run(paths);
  }

  /**
   * The existing regular-file and directory paths on the command line, resolved against {@code aUserDir} so the
   * primary receives absolute paths.
   */
  static List<String> pathsOf(String[] aArgs, Path aUserDir) {
    return pathsOf(aArgs, aUserDir, p -> Files.isRegularFile(p) || Files.isDirectory(p));
  }

  /** As above, with a test seam so string edge cases are tested without a real file. */
  static List<String> pathsOf(String[] aArgs, Path aUserDir, Predicate<Path> aExists) {
    List<String> paths = new ArrayList<>();
    for (String arg : aArgs) {
      // This skips every argument that starts with a double dash as an option, including a path
      // that happens to start that way.
      if (arg.startsWith("--")) {
        continue;
      }
      Path p;
      try {
        // Relative arguments resolve against the working directory, and absolute ones replace it;
        // for example "a/../b.txt" from /home/u becomes /home/u/b.txt.
        p = aUserDir.resolve(arg).toAbsolutePath().normalize();
      } catch (RuntimeException e) {
        // An argument that is no valid path is skipped.
        continue;
      }
      if (aExists.test(p)) {
        String s = p.toString();
        // A line break would split the path across frame lines, and an overlong path would not fit the frame.
        if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
          throw new IllegalArgumentException(InstanceGate.REASON_PATH_NEWLINE);
        }
        // The cap is counted in UTF-8 bytes, not characters, so 20000 two-byte characters exceed
        // the 32768 limit.
        if (s.getBytes(StandardCharsets.UTF_8).length > WireCodec.MAX_PATH_BYTES) {
          throw new IllegalArgumentException(InstanceGate.REASON_PATH_TOO_LONG);
        }
        paths.add(s);
      }
    }
    // At most 256 paths are handed off.
    if (paths.size() > WireCodec.MAX_PATHS) {
      // An error aborts the whole hand-off, so the primary never receives a partial list.
      throw new IllegalArgumentException(REASON_TOO_MANY_PATHS);
    }
    return paths;
  }

  static void deleteStaleEndpoint(Path aEndpointFile) {
    try {
      Files.deleteIfExists(aEndpointFile);
    } catch (IOException | RuntimeException e) {
      // A failed removal is harmless: the leftover file is replaced when the endpoint is written.
      LOGGER.log(System.Logger.Level.INFO,
          "Single instance: cannot delete the previous endpoint " + aEndpointFile + " (" + e
              + "); the application replaces it");
    }
  }

  /**
   * Closes the JVM-owned splash screen, if any; does nothing when headless.
   */
  static void closeSplashScreen() {
    // This is checked first, since on a headless JVM the splash lookup can throw
    // HeadlessException.
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    SplashScreen splash = SplashScreen.getSplashScreen();
    if (splash != null) {
      // Closing the splash affects the whole JVM and cannot be undone for this process.
      splash.close();
    }
  }

  /** The reason for a command line with too many paths. */
  private static final String REASON_TOO_MANY_PATHS = "too-many-paths";

  /** The reason for a path whose frame line would exceed the byte cap. */
  private static final String REASON_PATH_TOO_LONG = "path-too-long";

  /** The reason for a path carrying a line break. */
  private static final String REASON_PATH_NEWLINE = "path-newline";

}
