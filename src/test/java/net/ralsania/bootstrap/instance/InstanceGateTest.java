/*
 * Drives InstanceGate.enter against a scripted primary on a Unix domain socket in a temporary
 * folder, with a fake clock and a queue of lock answers, and checks the outcome each reply leads
 * to. Each hand-off test calls primary first, which writes the endpoint file and starts the server
 * thread, then enter, whose dependencies record the splash closing and the pids granted the
 * foreground. The pathsOf tests check how arguments become the paths sent in an OPEN frame.
 */
package net.ralsania.bootstrap.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gate's hand-off: the paths it sends, and how the primary's replies end it, against a scripted primary and a clock that does not wait. */
class InstanceGateTest {

  /**
   * The hello back of a primary whose pid is 42, the pid the accepted hand-off expects to be
   * granted the foreground.
   */
  private static final String HELLO_BACK = "RALSANIA-INSTANCE 1\n42";

  @TempDir
  Path scope;

  /**
   * Lock probe answers, taken in order; once the queue is empty the probe reports HELD.
   */
  private final Deque<LockProbe.Status> locks = new ArrayDeque<>();

  private final List<Long> granted = new ArrayList<>();

  /**
   * Written by the server thread and read by the test, hence a thread-safe list.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();

  /**
   * Fake nanosecond time that the clock's sleep advances at once, so the gate's waits end without
   * real delay.
   */
  private long now;

  @Test
  void pathsOfSkipsOptionsAndMissingPathsAndResolvesRelativeOnes() {
    // --new is skipped as an option, a/../b.txt resolves against /home/u and normalizes to
    // /home/u/b.txt, and missing fails the existence check, which leaves two paths.
    assertEquals(List.of("/home/u/b.txt", "/c"), InstanceGate.pathsOf(new String[] {"--new", "a/../b.txt", "missing", "/c"},
        Path.of("/home/u"), p -> !p.endsWith("missing")));
  }

  @Test
  void pathsOfRefusesALineBreakAndTooManyPaths() {
    assertEquals("path-newline", assertThrows(IllegalArgumentException.class,
        () -> InstanceGate.pathsOf(new String[] {"a\rb"}, Path.of("/u"), p -> true)).getMessage());
    // 257 paths are refused, while the last 256 of them pass, so 256 is the most allowed.
    String[] many = IntStream.range(0, 257).mapToObj(i -> "f" + i).toArray(String[]::new);
    assertEquals("too-many-paths", assertThrows(IllegalArgumentException.class,
        () -> InstanceGate.pathsOf(many, Path.of("/u"), p -> true)).getMessage());
    assertEquals(256, InstanceGate.pathsOf(List.of(many).subList(1, 257).toArray(String[]::new), Path.of("/u"), p -> true).size());
  }

  @Test
  void busyThenAcceptedHandsOffAfterClosingTheSplashAndGrantingTheForeground() throws IOException {
    Path file = Files.createFile(scope.resolve("a.txt"));
    primary(List.of(HELLO_BACK, "BUSY\nSTARTING", "ACCEPTED"));

    assertEquals(InstanceGate.Kind.HANDED_OFF, enter("a.txt").kind());
    assertEquals(List.of("splash", "OPEN\n1\n" + file), events);
    assertEquals(List.of(42L), granted);
  }

  @Test
  void closingWaitsForTheLockAndBecomesPrimary() throws IOException {
    // The lock is held for two probes and acquired on the third.
    primary(List.of(HELLO_BACK, "CLOSING"));
    locks.add(LockProbe.Status.HELD);
    locks.add(LockProbe.Status.HELD);
    locks.add(LockProbe.Status.ACQUIRED);

    assertEquals(InstanceGate.Kind.PRIMARY, enter().kind());
    // Once the gate is primary, the endpoint file the scripted primary wrote no longer exists.
    assertFalse(Files.exists(scope.resolve("instance/endpoint")));
  }

  @Test
  void deniedFilesStartAnExtraInstance() throws IOException {
    primary(List.of(HELLO_BACK, "DENIED\nlimit"));

    assertEquals("EXTRA:denied-limit", enter().token());
  }

  @Test
  void tokenDenialIsRetried() throws IOException {
    // The first connection only denies the token; the second answers with a hello back and
    // accepts, so the gate has to connect again.
    primary(List.of("DENIED\ntoken"), List.of(HELLO_BACK, "ACCEPTED"));

    assertEquals(InstanceGate.Kind.HANDED_OFF, enter().kind());
  }

  private InstanceGate.Outcome enter(String... aArgs) {
    Clock clock = new Clock() {
      @Override
      public long nanoTime() {
        return now;
      }

      @Override
      public void sleep(long aMillis) {
        now += aMillis * 1_000_000L;
      }
    };
    return InstanceGate.enter(scope, aArgs, scope, new InstanceGate.Deps(clock,
        aLockFile -> locks.isEmpty() ? LockProbe.Status.HELD : locks.poll(), DirCheck.DEFAULT, Platform.LINUX, aPid -> {
          granted.add(aPid);
          return new ForegroundGrant.Result(1, 0);
        }, CloseWatchdog.daemon(), () -> events.add("splash")));
  }

  /**
   * Serves one connection for each script: reads the hello and answers with the script's first frame; after a hello
   * back, reads the OPEN frame into {@link #events} and answers with the rest.
   */
  @SafeVarargs
  private void primary(List<String>... aScripts) throws IOException {
    Path dir = Files.createDirectories(scope.resolve("instance"));
    Path socket = dir.resolve("s-42");
    ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(socket));
    Files.write(dir.resolve("endpoint"), List.of("version=1", "socket=" + socket, "token=t"));
    Thread thread = new Thread(() -> {
      try (server) {
        for (List<String> script : aScripts) {
          try (SocketChannel client = server.accept()) {
            // The client's hello is read but not checked.
            WireCodec.read(client);
            WireCodec.write(client, script.get(0));
            // Only after a hello back is an OPEN frame read; a DENIED first frame ends the
            // connection here.
            if (script.get(0).equals(HELLO_BACK)) {
              events.add(WireCodec.read(client));
              for (String frame : script.subList(1, script.size())) {
                WireCodec.write(client, frame);
              }
            }
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    // Daemon, so a thread left waiting in accept cannot keep the test JVM running.
    thread.setDaemon(true);
    thread.start();
  }
}
